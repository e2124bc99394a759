/*
 * Performs a SOCKS4 or SOCKS4a CONNECT handshake on a new TCP connection to the proxy and returns
 * the socket, ready to carry the target's stream. resolveLocally decides whether the target name
 * is turned into an IPv4 address here or sent for the proxy to resolve. The line's username is
 * sent as the user ID, and any failure closes the socket before rethrowing.
 */
package com.sk5.perapp.proxy

import com.sk5.perapp.data.model.ProxyLine
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets

/** SOCKS4 / SOCKS4a（仅 TCP CONNECT） */
object Socks4Client {

    fun connect(
        line: ProxyLine,
        targetHost: String,
        targetPort: Int,
        resolveLocally: Boolean,
        protect: ((Socket) -> Unit)? = null
    ): Socket {
        val sock = Socket().apply {
            protect?.invoke(this)
            tcpNoDelay = true
            connect(InetSocketAddress(line.host, line.port), 15000)
        }
        try {
            val input = DataInputStream(sock.getInputStream())
            val output = DataOutputStream(sock.getOutputStream())
            val userId = line.username.toByteArray(StandardCharsets.UTF_8)
            // The request is laid out as version 4, command 1 (CONNECT), the port as two
            // big-endian bytes from writeShort, and then the address.
            output.writeByte(4)
            output.writeByte(0x01)
            output.writeShort(targetPort)
            if (resolveLocally) {
                // An IPv6 result is rejected because the address field holds only four bytes.
                val ip = InetAddress.getByName(targetHost).address
                if (ip.size != 4) {
                    throw IOException("Socks4 仅支持 IPv4，请改用 Socks4A/Socks5")
                }
                output.write(ip)
                output.write(userId)
                output.writeByte(0)
            } else {
                output.write(byteArrayOf(0, 0, 0, 1))
                output.write(userId)
                output.writeByte(0)
                output.write(targetHost.toByteArray(StandardCharsets.UTF_8))
                output.writeByte(0)
            }
            output.flush()
            // The reply is 8 bytes. The first byte is skipped, the second is the status (90 means
            // granted), and the last 6 hold a port and address that are read and discarded.
            input.readUnsignedByte()
            val cd = input.readUnsignedByte()
            if (cd != 90) {
                throw IOException("Socks4 连接失败, cd=$cd")
            }
            input.readFully(ByteArray(6))
            return sock
        } catch (e: Exception) {
            // A refused or failed setup closes its socket, so no connection is left open.
            sock.close()
            throw e
        }
    }
}
