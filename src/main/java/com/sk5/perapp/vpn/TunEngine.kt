/*
 * Reads IPv4 packets from a TUN device and answers them: TCP flows are keyed by their address/port
 * four-tuple and handed to per-connection sessions, DNS queries to port 53 get a built reply, and
 * everything else is dropped. A single read loop on the IO dispatcher parses each packet and
 * dispatches by protocol. Every outgoing packet, whether from the loop, a DNS coroutine or a
 * session, goes through writePacket under one lock. start() must precede traffic, and stop()
 * closes sessions, cancels the scope and closes both streams.
 */
package com.sk5.perapp.vpn

import android.util.Log
import com.sk5.perapp.data.model.ProxyLine
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * TUN 引擎：
 *  - 从 TUN fd 读 IP 包
 *  - 为每条 TCP 连接维护一条 TcpSession
 *  - UDP 仅处理目标端口 53 的 DNS 查询，构造合成的 UDP 响应写回
 */
class TunEngine(
    private val tunFd: FileInputStream,
    private val tunOut: FileOutputStream,
    /** 返回 null 时对该连接回 RST。 */
    private val lineProvider: (srcIp: Int, srcPort: Int, dstIp: Int, dstPort: Int) -> ProxyLine?,
    /** protect() 用于把出站 socket 排除出 VPN 本身。 */
    private val protectSocket: (Socket) -> Unit = {},
) {
    // SupervisorJob keeps a failing DNS coroutine from cancelling the read loop.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = AtomicBoolean(false)

    // Keys look like "10:5000-20:443", with the IPs printed as decimal Ints.
    private val sessions = ConcurrentHashMap<String, TcpSession>()
    private val outChannel: FileChannel = tunOut.channel
    private val writeLock = Any()

    fun start() {
        // A second start() while running is a no-op, so only one read loop exists.
        if (!running.compareAndSet(false, true)) return
        scope.launch { loop() }
    }

    fun stop() {
        running.set(false)
        sessions.values.forEach { it.close() }
        sessions.clear()
        scope.cancel()
        runCatching { tunFd.close() }
        runCatching { tunOut.close() }
    }

    private suspend fun loop() {
        // One buffer is reused for every read, so handlers copy any bytes they keep before the
        // next read overwrites them.
        val buf = ByteArray(32767)
        val parsedView = ByteBuffer.wrap(buf)
        while (running.get() && scope.isActive) {
            val n = try { tunFd.read(buf) } catch (_: Exception) { break }
            // -1 is the end of the interface's input: nothing more will come.
            if (n < 0) break
            if (n == 0) continue
            // Position 0 and limit n restrict the parsers to this packet's bytes.
            parsedView.clear(); parsedView.limit(n)
            handlePacket(parsedView)
        }
    }

    private fun handlePacket(buf: ByteBuffer) {
        val ip = Ipv4Header.parse(buf) ?: return
        // 6 and 17 are the IP protocol numbers for TCP and UDP.
        when (ip.protocol) {
            6 -> handleTcp(buf, ip)
            17 -> handleUdp(buf, ip)
            else -> { /* drop ICMP etc. */ }
        }
    }

    private fun handleUdp(buf: ByteBuffer, ip: Ipv4Header) {
        val udp = UdpHeader.parse(buf, ip.headerLength) ?: return
        if (udp.dstPort != 53) return  // 只处理 DNS，其他 UDP 丢弃
        // With a 20-byte IP header the DNS payload starts 28 bytes in; a totalLength of 60 gives a
        // 32-byte query.
        val payloadOffset = buf.position() + ip.headerLength + 8
        val payloadLen = ip.totalLength - ip.headerLength - 8
        if (payloadLen <= 0 || payloadOffset + payloadLen > buf.limit()) return
        val dnsQuery = ByteArray(payloadLen)
        System.arraycopy(buf.array(), payloadOffset, dnsQuery, 0, payloadLen)
        // The lookup runs off the read loop so it cannot stall packet reading; the reply swaps
        // addresses to come from the server the client asked.
        scope.launch {
            try {
                val resp = DnsHelper.buildResponse(dnsQuery) ?: return@launch
                val pkt = PacketBuilder.buildUdpDnsResponse(
                    serverIp = ip.dstIp,
                    clientIp = ip.srcIp,
                    serverPort = 53,
                    clientPort = udp.srcPort,
                    dnsPayload = resp,
                )
                writePacket(pkt)
            } catch (e: Exception) {
                Log.w(TAG, "DNS 失败: ${e.message}")
            }
        }
    }

    private fun handleTcp(buf: ByteBuffer, ip: Ipv4Header) {
        val tcp = TcpHeader.parse(buf, ip.headerLength) ?: return
        val key = "${ip.srcIp}:${tcp.srcPort}-${ip.dstIp}:${tcp.dstPort}"
        val payloadOffset = buf.position() + ip.headerLength + tcp.dataOffset
        // Example: totalLength 52, IP header 20, dataOffset 32 gives 0 payload bytes, a pure
        // control segment.
        val payloadLen = ip.totalLength - ip.headerLength - tcp.dataOffset
        if (payloadLen > 0 && payloadOffset + payloadLen > buf.limit()) return
        val payload = if (payloadLen > 0) {
            ByteArray(payloadLen).also {
                System.arraycopy(buf.array(), payloadOffset, it, 0, payloadLen)
            }
        } else ByteArray(0)

        if (tcp.rst) {
            sessions.remove(key)?.close()
            return
        }

        val existing = sessions[key]
        // A bare SYN starts a new connection and replaces any session under the same key; closing
        // the old one before registering the new keeps its onClose removal from dropping the new
        // entry.
        if (tcp.syn && !tcp.ackFlag) {
            existing?.close()
            val proxy = lineProvider(ip.srcIp, tcp.srcPort, ip.dstIp, tcp.dstPort)
            if (proxy == null) {
                // 无可用线路：回 RST
                sendRst(ip, tcp)
                return
            }
            val session = TcpSession(
                key = key,
                clientIp = ip.srcIp, clientPort = tcp.srcPort,
                remoteIp = ip.dstIp, remotePort = tcp.dstPort,
                clientIsn = tcp.seq,
                line = proxy,
                writer = ::writePacket,
                protectSocket = protectSocket,
                onClose = { sessions.remove(key) },
            )
            // Registered before acceptSyn() so follow-up packets from the client find the session.
            // onClose removes it again.
            sessions[key] = session
            session.acceptSyn()
            return
        }

        // A non-SYN segment for an unknown flow is refused with a RST so the client gives up.
        if (existing == null) {
            if (!tcp.rst) sendRst(ip, tcp)
            return
        }
        existing.onPacket(tcp, payload)
    }

    private fun sendRst(ip: Ipv4Header, tcp: TcpHeader) {
        val pkt = PacketBuilder.buildTcp(
            srcIp = ip.dstIp, dstIp = ip.srcIp,
            srcPort = tcp.dstPort, dstPort = tcp.srcPort,
            seq = tcp.ack, ack = tcp.seq + 1L,
            flags = 0x14, // RST | ACK
        )
        writePacket(pkt)
    }

    internal fun writePacket(packet: ByteArray) {
        synchronized(writeLock) {
            try {
                outChannel.write(ByteBuffer.wrap(packet))
            } catch (e: Exception) {
                Log.w(TAG, "写 TUN 失败: ${e.message}")
            }
        }
    }

    companion object { private const val TAG = "TunEngine" }
}
