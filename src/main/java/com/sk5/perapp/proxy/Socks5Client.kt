/*
 * Opens a TCP socket to a proxy line and runs the SOCKS5 handshake over it: the method greeting,
 * an optional username/password subnegotiation, then a CONNECT request for the target. On success
 * the returned socket sits right after the server's reply, so callers read and write tunnel bytes
 * directly; any failure closes the socket and rethrows.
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

/** SOCKS5 CONNECT (RFC 1928), with username/password authentication (RFC 1929) */
object Socks5Client {

    /**
     * Matches dotted-quad text only; anything else is sent as a domain name for the proxy to
     * resolve.
     */
    private val IPV4 = Regex("\\d{1,3}(\\.\\d{1,3}){3}")

    fun connect(
        line: ProxyLine,
        targetHost: String,
        targetPort: Int,
        protect: ((Socket) -> Unit)? = null
    ): Socket {
        val sock = Socket().apply {
            // Runs before connect, so the callback sees the socket before any packet leaves it.
            protect?.invoke(this)
            tcpNoDelay = true
            // The 15000 ms limit covers only opening the TCP connection.
            connect(InetSocketAddress(line.host, line.port), 15000)
        }
        try {
            val input = DataInputStream(sock.getInputStream())
            val output = DataOutputStream(sock.getOutputStream())
            // Greeting: offer "no authentication", and username/password (2) when a username is set.
            val auth = line.username.isNotBlank()
            // Byte layout: version 5, the method count, then the methods; 5,2,0,2 offers two
            // methods, 0 and 2.
            output.write(if (auth) byteArrayOf(5, 2, 0, 2) else byteArrayOf(5, 1, 0))
            output.flush()
            if (input.readUnsignedByte() != 5) throw IOException("Socks5 应答版本错误")
            when (val method = input.readUnsignedByte()) {
                0 -> {}
                2 -> {
                    // Choosing 2 when only method 0 was offered is treated as an error.
                    if (!auth) throw IOException("Socks5 需要账号密码")
                    val user = line.username.toByteArray(StandardCharsets.UTF_8)
                    val pass = line.password.toByteArray(StandardCharsets.UTF_8)
                    // Subnegotiation version 1; each length is a single byte.
                    output.writeByte(1)
                    output.writeByte(user.size)
                    output.write(user)
                    output.writeByte(pass.size)
                    output.write(pass)
                    output.flush()
                    // Version byte of the auth reply, read but not checked.
                    input.readUnsignedByte()
                    val status = input.readUnsignedByte()
                    if (status != 0) throw IOException("Socks5 认证失败, status=$status")
                }
                else -> throw IOException("Socks5 不支持的认证方式 $method")
            }
            // Request: version 5, CONNECT, reserved, then the target as IPv4 (1) or domain name (3).
            output.write(byteArrayOf(5, 1, 0))
            if (IPV4.matches(targetHost)) {
                output.writeByte(1)
                output.write(InetAddress.getByName(targetHost).address)
            } else {
                val name = targetHost.toByteArray(StandardCharsets.UTF_8)
                output.writeByte(3)
                output.writeByte(name.size)
                output.write(name)
            }
            // Two bytes, big-endian: port 443 is 0x01 0xBB.
            output.writeShort(targetPort)
            output.flush()
            // Reply version byte, read but not checked.
            input.readUnsignedByte()
            val rep = input.readUnsignedByte()
            if (rep != 0) throw IOException("Socks5 连接失败, rep=$rep")
            // Reserved byte.
            input.readUnsignedByte()
            // The bound address and port are read and discarded so the stream starts at tunnel data.
            val addressLength = when (val atyp = input.readUnsignedByte()) {
                1 -> 4
                // A domain-name address carries its own length byte first.
                3 -> input.readUnsignedByte()
                4 -> 16
                else -> throw IOException("Socks5 应答地址类型错误 $atyp")
            }
            // The address plus the 2-byte port: an IPv4 reply leaves 4 + 2 = 6 bytes to skip.
            input.readFully(ByteArray(addressLength + 2))
            return sock
        } catch (e: Exception) {
            // A refused or failed setup closes its socket, so no connection is left open.
            sock.close()
            throw e
        }
    }
}
