/*
 * Opens a tunnel through an HTTP proxy and returns the socket once the proxy accepts a CONNECT to
 * the target host and port, so the caller can relay the target's bytes over it. When tls is set,
 * the link to the proxy itself is wrapped in TLS before the request is sent. The response header
 * is read one byte at a time from the unbuffered stream, so no byte after the blank line that ends
 * the header is consumed. The tunnel data therefore begins exactly where the caller starts
 * reading.
 */
package com.sk5.perapp.proxy

import com.sk5.perapp.data.model.ProxyLine
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import okhttp3.Credentials

/** HTTP CONNECT 隧道（HTTP / HTTPS 上层均用 CONNECT 出站） */
object HttpConnectClient {

    fun connect(
        line: ProxyLine,
        targetHost: String,
        targetPort: Int,
        tls: Boolean,
        protect: ((Socket) -> Unit)? = null
    ): Socket {
        // protect runs on the bare socket before it connects to the proxy, which uses a 15-second
        // connect timeout.
        val raw = Socket().apply {
            protect?.invoke(this)
            tcpNoDelay = true
            connect(InetSocketAddress(line.host, line.port), 15000)
        }
        try {
            // autoClose=true makes closing the TLS socket also close raw.
            val sock: Socket = if (tls) {
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                (factory.createSocket(raw, line.host, line.port, true) as SSLSocket).apply {
                    // The proxy's certificate must name line.host, as an HTTPS URL's must.
                    sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                    startHandshake()
                }
            } else {
                raw
            }
            val out = sock.getOutputStream()
            val input = DataInputStream(sock.getInputStream())
            // Basic proxy credentials are sent only when a username is set.
            val auth = if (line.username.isNotBlank()) {
                "Proxy-Authorization: ${Credentials.basic(line.username, line.password)}\r\n"
            } else {
                ""
            }
            val req = buildString {
                append("CONNECT $targetHost:$targetPort HTTP/1.1\r\n")
                append("Host: $targetHost:$targetPort\r\n")
                append(auth)
                append("Proxy-Connection: Keep-Alive\r\n\r\n")
            }
            out.write(req.toByteArray(StandardCharsets.UTF_8))
            out.flush()
            val header = readHttpHeader(input)
            // Status 200 on the status line is success, e.g. "HTTP/1.1 200 Connection established".
            if (header.lineSequence().first().split(' ').getOrNull(1) != "200") {
                // An empty header fails here too, because its first line has no second word.
                throw IOException("HTTP CONNECT 失败: ${header.lineSequence().firstOrNull()}")
            }
            return sock
        } catch (e: Exception) {
            // A refused or failed setup closes its socket, so no connection is left open.
            raw.close()
            throw e
        }
    }

    /**
     * Collects lines until the empty line that ends the header, or until end of stream, and joins
     * them with '\n'.
     */
    private fun readHttpHeader(input: DataInputStream): String {
        val buf = StringBuilder()
        var line: String?
        while (true) {
            line = readLine(input) ?: break
            buf.append(line).append('\n')
            if (line.isEmpty()) break
        }
        return buf.toString()
    }

    /**
     * Reads a line byte by byte and drops CR. Each byte becomes one char, so non-ASCII bytes are
     * not decoded as UTF-8. null comes back only when the stream ends before any byte; a partial
     * line cut off at end of stream is still returned.
     */
    private fun readLine(input: DataInputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b == -1) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) break
            if (b != '\r'.code) sb.append(b.toChar())
        }
        return sb.toString()
    }
}
