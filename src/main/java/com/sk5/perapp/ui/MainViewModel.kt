/*
 * Sits between the Compose screens and AppStoreRepository. Every edit of lines and bindings goes
 * through repository updates, while snackbar text and the installed-app list live in the view
 * model's own flows. Starting the VPN checks the active binding, asks the UI for consent when
 * VpnService.prepare says it is needed, and otherwise starts PerAppVpnService; stopping sends it
 * ACTION_STOP.
 */
package com.sk5.perapp.ui

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.VpnService
import androidx.lifecycle.ViewModel
import com.sk5.perapp.data.AppStoreRepository
import com.sk5.perapp.data.model.AppBinding
import com.sk5.perapp.data.model.AppStore
import com.sk5.perapp.data.model.InstalledApp
import com.sk5.perapp.data.model.ProxyLine
import com.sk5.perapp.data.model.ProxyType
import com.sk5.perapp.vpn.PerAppVpnService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainViewModel(private val app: Application) : ViewModel() {
    /**
     * Loading at construction replaces the repository's state with what is on disk, so this is the
     * same store flow the service reads.
     */
    val store: StateFlow<AppStore> = AppStoreRepository.load(app)

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _apps = MutableStateFlow<List<InstalledApp>>(emptyList())
    val apps: StateFlow<List<InstalledApp>> = _apps.asStateFlow()

    fun clearMessage() {
        _message.value = null
    }

    fun addLine(type: ProxyType, host: String, port: Int, user: String, pass: String, remark: String): Boolean =
        addLine(ProxyLine(type = type.label, host = host, port = port, username = user, password = pass, remark = remark))

    /** A line that fails validation is not saved, and its message goes to the snackbar. */
    fun addLine(line: ProxyLine): Boolean {
        val error = line.validate()
        if (error != null) {
            _message.value = error
            return false
        }
        AppStoreRepository.update { it.copy(lines = it.lines + line) }
        return true
    }

    /** Lines that don't parse or don't validate are skipped; returns how many were saved. */
    fun importBatchLines(text: String): Int {
        // Each nonblank line is trimmed and parsed on its own; all the lines that survive are
        // stored by one update, so the file is written once.
        val lines = text.lines().filter { it.isNotBlank() }
            .mapNotNull { parseBatchLine(it.trim()) }
            .filter { it.validate() == null }
        if (lines.isNotEmpty()) AppStoreRepository.update { it.copy(lines = it.lines + lines) }
        _message.value = if (lines.isEmpty()) "未导入任何线路" else "已导入 ${lines.size} 条线路"
        return lines.size
    }

    /** "type,host,port,user,pass" or "host:port:user:pass:type"; user and pass may be left off. */
    private fun parseBatchLine(text: String): ProxyLine? {
        val comma = text.split(",").map { it.trim() }
        // The comma form is tried first; a line with fewer than three comma fields falls through
        // to the colon form.
        if (comma.size >= 3) {
            // A port that isn't a number drops the line.
            val port = comma[2].toIntOrNull() ?: return null
            return ProxyLine(
                type = ProxyType.fromLabel(comma[0]).label, host = comma[1], port = port,
                username = comma.getOrElse(3) { "" }, password = comma.getOrElse(4) { "" },
            )
        }
        val colon = text.split(":").map { it.trim() }
        if (colon.size < 3) return null
        val port = colon[1].toIntOrNull() ?: return null
        val credentials = colon.subList(2, colon.size - 1)
        return ProxyLine(
            type = ProxyType.fromLabel(colon.last()).label, host = colon[0], port = port,
            username = credentials.getOrElse(0) { "" }, password = credentials.getOrElse(1) { "" },
        )
    }

    /** Bindings to this line stay; home then shows the line as unselected. */
    fun deleteLine(id: String) {
        AppStoreRepository.update { store -> store.copy(lines = store.lines.filterNot { it.id == id }) }
    }

    fun refreshApps(includeSystem: Boolean) {
        val pm = app.packageManager
        // Flag 0 requests no extra package data; a label is loaded for every package before
        // filtering, and the list is sorted by label text.
        _apps.value = pm.getInstalledApplications(0)
            .map { InstalledApp(it.packageName, it.loadLabel(pm).toString(), it.flags and ApplicationInfo.FLAG_SYSTEM != 0) }
            .filter { includeSystem || !it.isSystem }
            .sortedBy { it.label }
    }

    fun bindApp(app: InstalledApp, lineId: String?, onNeedLineHint: () -> Unit) {
        if (lineId == null) {
            // The caller's hint runs before the message is set, and nothing is stored.
            onNeedLineHint()
            _message.value = "请先添加并选择线路"
            return
        }
        bindApp(app.packageName, app.label, lineId)
    }

    /** One binding per package; the new one becomes the active binding. */
    fun bindApp(packageName: String, label: String, lineId: String) {
        // Any earlier binding of the same package is removed first, so rebinding replaces it; the
        // key joins package and line id with "|", e.g. "com.example.browser|" followed by the id.
        AppStoreRepository.update { store ->
            store.copy(
                bindings = store.bindings.filterNot { it.packageName == packageName } +
                    AppBinding(packageName, label, lineId),
                activeBindingKey = "$packageName|$lineId",
            )
        }
    }

    fun startVpnIfPossible(onRequestVpnPermission: () -> Unit) {
        val current = store.value
        val binding = current.activeBinding()
        // The line check matters because deleteLine keeps bindings whose line is gone.
        if (binding == null || current.lines.none { it.id == binding.lineId }) {
            _message.value = "请先绑定 App 和线路"
            return
        }
        // Non-null means the user has not yet consented; MainActivity launches that Intent and
        // calls back here on approval.
        if (VpnService.prepare(app) != null) {
            onRequestVpnPermission()
            return
        }
        app.startService(Intent(app, PerAppVpnService::class.java))
    }

    fun stopVpn() {
        // The stop goes through startService so the running service receives it in onStartCommand,
        // which tears down the TUN and sets vpnRunning to false.
        app.startService(Intent(app, PerAppVpnService::class.java).setAction(PerAppVpnService.ACTION_STOP))
    }
}
