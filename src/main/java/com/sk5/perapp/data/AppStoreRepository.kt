package com.sk5.perapp.data

import android.content.Context
import com.sk5.perapp.data.model.AppStore
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The app's one document, kept as JSON in filesDir and shared by the screens and the VPN service.
 * Every change is written back at once.
 */
object AppStoreRepository {
    /**
     * Keys the model doesn't have are skipped, so a document with extra fields still loads.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val state = MutableStateFlow(AppStore())
    private var file: File? = null

    val store: StateFlow<AppStore> = state.asStateFlow()

    /** Reads the saved document; before the first save there is none and the store starts empty. */
    @Synchronized
    fun load(context: Context): StateFlow<AppStore> {
        val f = File(context.filesDir, "store.json").also { file = it }
        // A file that exists but doesn't decode throws here.
        state.value = if (f.exists()) json.decodeFromString(f.readText()) else AppStore()
        return store
    }

    /**
     * Shares its lock with load, so a read, change and write never interleave with another update
     * or a load.
     */
    @Synchronized
    fun update(change: (AppStore) -> AppStore) {
        state.value = change(state.value)
        // Until load has run, file is null and changes stay in memory only.
        file?.writeText(json.encodeToString(AppStore.serializer(), state.value))
    }
}
