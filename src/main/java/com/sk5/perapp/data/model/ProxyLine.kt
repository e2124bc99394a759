/*
 * Serializable upstream proxy entry whose id defaults to a random UUID; its type string resolves
 * to ProxyType for display and validation.
 */
package com.sk5.perapp.data.model

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ProxyLine(
    val id: String = UUID.randomUUID().toString(),
    val type: String = ProxyType.SOCKS5.label,
    val host: String = "",
    val port: Int = 0,
    val username: String = "",
    val password: String = "",
    val extra: String = "",
    val remark: String = "",
) {
    /**
     * Unrecognized labels resolve to SOCKS5, e.g. "foo".
     */
    val proxyType: ProxyType get() = ProxyType.fromLabel(type)

    fun displayName(): String = when {
        remark.isNotBlank() -> remark
        proxyType == ProxyType.LOCAL_NETWORK -> "本机直连"
        proxyType == ProxyType.API -> "Api · $host"
        else -> "${type.uppercase()} · $host:$port"
    }

    /**
     * Returns an error message, or null if valid; API checks only host.
     */
    fun validate(): String? = when (proxyType) {
        ProxyType.LOCAL_NETWORK -> null
        ProxyType.API -> if (host.isBlank()) "请填写 Api 地址" else null
        else -> when {
            host.isBlank() -> "请填写 IP/域名"
            // The default port 0 fails this.
            port !in 1..65535 -> "端口无效"
            else -> null
        }
    }
}
