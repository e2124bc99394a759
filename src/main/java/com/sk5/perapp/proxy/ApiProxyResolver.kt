/*
 * Turns a ProxyLine whose address is an HTTP lookup URL into a concrete proxy line by fetching
 * that URL and copying the returned host, port, credentials and type onto the original line.
 * resolve makes a GET request and hands the trimmed body to parse. parse accepts either a flat
 * JSON object, read field by field with regexes, or the first text line split on ':' or '|'. A
 * failed request, an empty body or too few fields raises IOException.
 */
package com.sk5.perapp.proxy

import com.sk5.perapp.data.model.ProxyLine
import com.sk5.perapp.data.model.ProxyType
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object ApiProxyResolver {

    /**
     * One client is shared by every call. NO_PROXY makes the lookup go out directly rather than
     * through any proxy, with 15-second connect and read timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .proxy(Proxy.NO_PROXY)
        .build()

    /** 解析后替换为真实代理行 */
    fun resolve(line: ProxyLine): ProxyLine {
        // The URL is taken from host, and from extra when host is blank.
        val url = line.host.ifBlank { line.extra }
        if (url.isBlank()) throw IOException("Api 地址为空")
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IOException("Api 请求失败: HTTP ${resp.code}")
            }
            // A missing body counts as empty.
            val body = resp.body?.string()?.trim().orEmpty()
            if (body.isEmpty()) throw IOException("Api 返回为空")
            return parse(body, line)
        }
    }

    private fun parse(body: String, original: ProxyLine): ProxyLine {
        // JSON {"host":"","port":0,"username":"","password":"","type":"SOCKS5"}
        if (body.startsWith("{")) {
            // The fields may appear in any order. If the body has no "username" or "password",
            // those become empty, and a missing "type" becomes the SOCKS5 label.
            val host = Regex("\"host\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
            val port = Regex("\"port\"\\s*:\\s*(\\d+)").find(body)?.groupValues?.get(1)?.toIntOrNull()
            val user = Regex("\"username\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1).orEmpty()
            val pass = Regex("\"password\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1).orEmpty()
            val type = Regex("\"type\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1) ?: ProxyType.SOCKS5.label
            // The JSON result is returned only when both host and port were found; otherwise the
            // body goes on to the text parsing below.
            if (host != null && port != null) {
                return original.copy(
                    host = host, port = port, username = user, password = pass, type = type
                )
            }
        }
        // 纯文本 IP:PORT 或 IP:PORT:USER:PASS:TYPE（分隔符 : 或 |）
        val fields = body.lineSequence().first().split(":", "|")
        return when {
            fields.size >= 5 -> original.copy(
                host = fields[0], port = fields[1].toInt(),
                username = fields[2], password = fields[3], type = fields[4]
            )
            fields.size >= 2 -> original.copy(host = fields[0], port = fields[1].toInt(), type = ProxyType.SOCKS5.label)
            else -> throw IOException("无法解析 Api 返回: $body")
        }
    }
}
