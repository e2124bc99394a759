/*
 * Gives tests two loopback servers on free ports, each serving every connection on its own daemon
 * thread: a proxy peer and an echo server. For each connection the peer tells SOCKS5, SOCKS4/4a
 * and HTTP CONNECT apart by the first byte, stores the requested target and credentials, and
 * answers with success or refusal. Unless refusing, it then dials the target and relays both
 * directions until each side ends. Closing either server ends its accept loop.
 */
package com.sk5.perapp.proxy

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * A proxy on 127.0.0.1 for the tests. It reads one SOCKS5, SOCKS4(a) or HTTP CONNECT request a
 * connection, keeps what it was sent, then refuses or relays to the target.
 */
class ProxyPeer(
    private val refuse: Boolean = false,
    /** SOCKS5 asks for username/password authentication when set. */
    private val socks5Password: Boolean = false,
    private val server: ServerSocket = ServerSocket(0, 50, InetAddress.getLoopbackAddress()),
) : AutoCloseable {
    /**
     * ServerSocket(0) lets the system choose a free port, so tests read it here instead of fixing
     * one.
     */
    val port: Int get() = server.localPort

    /** What the client asked for: target "host:port" and its credentials, as they came. */
    @Volatile var target: String? = null
    /**
     * Volatile because serve threads write both fields while the test reads them; each new
     * connection overwrites them.
     */
    @Volatile var credentials: String? = null

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // Once close() shuts the socket, accept() throws, getOrNull gives null and the
                // loop breaks.
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { serve(it) } }
            }
        }
    }

    private fun serve(client: Socket) {
        val input = DataInputStream(client.getInputStream())
        val out = client.getOutputStream()
        // 5 and 4 are SOCKS versions; any other byte is taken as the first letter of an HTTP
        // request line.
        when (val version = input.readUnsignedByte()) {
            5 -> {
                val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
                // Method 2, username/password, is used only when the flag is set and the client
                // offers it; otherwise method 0, no authentication, is chosen.
                if (socks5Password && 2.toByte() in methods) {
                    out.write(byteArrayOf(5, 2))
                    input.readUnsignedByte()
                    val user = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
                    val pass = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
                    credentials = "$user:$pass"
                    out.write(byteArrayOf(1, 0))
                } else {
                    out.write(byteArrayOf(5, 0))
                }
                // Skips VER, CMD and RSV; the command is not checked.
                input.readFully(ByteArray(3))
                // Address type 1 is four IPv4 bytes; every other type is read as a length-prefixed
                // host name.
                val host = when (input.readUnsignedByte()) {
                    1 -> ByteArray(4).also { input.readFully(it) }.joinToString(".") { (it.toInt() and 0xFF).toString() }
                    else -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
                }
                target = "$host:${input.readUnsignedShort()}"
                // Reply code 5 refuses and 0 succeeds; a zero IPv4 bind address and port follow.
                out.write(byteArrayOf(5, if (refuse) 5 else 0, 0, 1, 0, 0, 0, 0, 0, 0))
            }
            4 -> {
                input.readUnsignedByte()
                val port = input.readUnsignedShort()
                val ip = ByteArray(4).also { input.readFully(it) }
                // The NUL-terminated user ID is stored as the credentials.
                credentials = readNulTerminated(input)
                // 0.0.0.x with x > 0 is SOCKS4a: the hostname follows.
                val host = if (ip[0] == 0.toByte()) readNulTerminated(input) else ip.joinToString(".") { (it.toInt() and 0xFF).toString() }
                target = "$host:$port"
                // 90 grants and 91 rejects; the port and address fields are zeros.
                out.write(byteArrayOf(0, if (refuse) 91 else 90, 0, 0, 0, 0, 0, 0))
            }
            else -> {
                // The byte already read as the version is put back in front of the rest of the
                // header.
                val head = (version.toChar() + readHeader(input)).lines()
                // In "CONNECT host:port HTTP/1.1" the second word is host:port.
                target = head.first().split(" ")[1]
                credentials = head.firstOrNull { it.startsWith("Proxy-Authorization: ") }?.substringAfter(": ")
                val status = if (refuse) "407 Proxy Authentication Required" else "200 Connection established"
                out.write("HTTP/1.1 $status\r\n\r\n".toByteArray())
            }
        }
        if (refuse) return
        val (host, port) = target!!.split(":")
        // One daemon thread copies client to target while this thread copies target to client;
        // join waits for both before the sockets close.
        Socket(host, port.toInt()).use { upstream ->
            val up = thread(isDaemon = true) { copy(input, upstream.getOutputStream()) }
            copy(upstream.getInputStream(), out)
            up.join()
        }
    }

    /**
     * takeWhile stops at the NUL (0) or at end of stream (-1), and neither is kept.
     */
    private fun readNulTerminated(input: InputStream) =
        generateSequence { input.read() }.takeWhile { it > 0 }.map { it.toChar() }.joinToString("")

    private fun readHeader(input: InputStream): String {
        val sb = StringBuilder()
        // Reads byte by byte so nothing past the blank line is taken; bytes sent after the header
        // are left for the relay.
        while (!sb.endsWith("\r\n\r\n")) sb.append(input.read().toChar())
        return sb.toString()
    }

    private fun copy(from: InputStream, to: OutputStream) {
        // A failed copy ends quietly; closing the destination afterwards lets its reader see end
        // of stream.
        runCatching { from.copyTo(to) }
        runCatching { to.close() }
    }

    override fun close() = server.close()
}

/** Sends back whatever it receives, on 127.0.0.1. */
class EchoServer : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                // Copies until the client shuts its output; an error just ends the thread.
                thread(isDaemon = true) { client.use { runCatching { it.getInputStream().copyTo(it.getOutputStream()) } } }
            }
        }
    }

    override fun close() = server.close()
}
