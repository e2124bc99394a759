/*
 * Enumerates upstream proxy types, each keyed by a label string.
 */
package com.sk5.perapp.data.model

/** 支持的上游代理类型 */
enum class ProxyType(val label: String) {
    SOCKS5("Socks5"),
    HTTP("HTTP"),
    HTTPS("HTTPS"),
    SOCKS4("Socks4"),
    SOCKS4A("Socks4A"),
    SSLY("SSLY"),
    LOCAL_NETWORK("LocalNetwork"),
    API("Api");

    companion object {
        /**
         * Case-insensitive match, so "http" gives HTTP; no match gives SOCKS5.
         */
        fun fromLabel(label: String): ProxyType =
            entries.find { it.label.equals(label, ignoreCase = true) } ?: SOCKS5
    }
}
