package com.sk5.perapp.data.model

import kotlinx.serialization.Serializable

/**
 * Serializable root document holding proxy lines and app bindings.
 */
@Serializable
data class AppStore(
    val lines: List<ProxyLine> = emptyList(),
    val bindings: List<AppBinding> = emptyList(),
    val activeBindingKey: String? = null,
    val vpnRunning: Boolean = false,
) {
    /**
     * Resolves the active binding from a "packageName|lineId" key, falling back to the
     * first binding for that package, or to the first enabled binding when no key is set.
     */
    fun activeBinding(): AppBinding? {
        val key = activeBindingKey ?: return bindings.firstOrNull { it.enabled }
        // With limit 2 only the first bar splits, so "a|b|c" gives package "a" and line "b|c".
        val parts = key.split("|", limit = 2)
        // A key without a bar yields null rather than the enabled-binding fallback.
        if (parts.size != 2) return null
        return bindings.firstOrNull { it.packageName == parts[0] && it.lineId == parts[1] }
            ?: bindings.firstOrNull { it.packageName == parts[0] }
    }
}
