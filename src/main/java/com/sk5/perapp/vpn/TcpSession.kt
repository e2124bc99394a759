package com.sk5.perapp.vpn

import android.util.Log
import com.sk5.perapp.data.model.ProxyLine
import com.sk5.perapp.proxy.ProxyConnector
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Terminates one client TCP connection locally, answering with packets that appear to come from
 * remoteIp:remotePort, and relays its byte stream through an upstream proxy connection.
 */
class TcpSession(
    private val key: String,
    private val clientIp: Int,
    private val clientPort: Int,
    private val remoteIp: Int,
    private val remotePort: Int,
    private val clientIsn: Long,
    private val line: ProxyLine,
    private val writer: (ByteArray) -> Unit,
    private val protectSocket: (Socket) -> Unit,
    private val onClose: () -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var socket: Socket? = null

    // 初始序列号取自nanoTime的低32位，ACK为对方ISN+1
    @Volatile private var mySeq: Long = System.nanoTime() and 0xFFFFFFFFL
    /**
     * The client's SYN consumes one sequence number, so the first byte we expect is ISN+1, masked
     * to 32 bits.
     */
    @Volatile private var myAck: Long = (clientIsn + 1L) and 0xFFFFFFFFL

    private var relayJob: Job? = null

    @Volatile private var closed = false

    /** Client payloads waiting for the upstream connection. */
    private val upstream = Channel<ByteArray>(Channel.UNLIMITED)

    fun acceptSyn() {
        // SYN|ACK
        val synAck = PacketBuilder.buildTcp(
            srcIp = remoteIp,
            dstIp = clientIp,
            srcPort = remotePort,
            dstPort = clientPort,
            seq = mySeq,
            ack = myAck,
            flags = 18,
        )
        writer(synAck)
        // SYN-ACK本身占一个序列号
        mySeq = (mySeq + 1) and 0xFFFFFFFFL

        // The SYN-ACK is sent before the upstream connection exists, so the handshake never waits
        // on the proxy.
        scope.launch {
            try {
                val host = IpUtil.intToIp(remoteIp)
                val s = ProxyConnector.connect(line, host, remotePort, protectSocket)
                socket = s
                // A close() during the blocking connect found no socket, so this one is closed here.
                if (closed) s.close()
                // Started as a child of scope, so scope.cancel() in close() also stops the relay.
                relayJob = launch { relayFromSocket() }
                // One writer sends the client's bytes in arrival order, those queued before the
                // connection was up first.
                launch {
                    try {
                        for (data in upstream) {
                            s.getOutputStream().write(data)
                            s.getOutputStream().flush()
                        }
                        // The client's FIN closed the queue and its last bytes are sent: the session ends.
                        close()
                    } catch (e: Exception) {
                        close()
                    }
                }
            } catch (e: Exception) {
                Log.w("TcpSession", "代理连接失败 $key: ${e.message}")
                // The RST tells the client the connection failed instead of leaving it waiting on
                // an open handshake.
                sendRst()
                close()
            }
        }
    }

    fun onPacket(tcp: TcpHeader, payload: ByteArray) {
        if (closed) return

        if (tcp.ackFlag) {
            // nothing to update on our side for now
        }
        if (payload.isNotEmpty()) {
            // Acknowledge through the end of this segment, e.g. seq 1000 with 200 bytes gives ack
            // 1200.
            myAck = (tcp.seq + payload.size) and 0xFFFFFFFFL
            // ACK
            writer(
                PacketBuilder.buildTcp(
                    srcIp = remoteIp,
                    dstIp = clientIp,
                    srcPort = remotePort,
                    dstPort = clientPort,
                    seq = mySeq,
                    ack = myAck,
                    flags = 16,
                ),
            )
            // 转发数据到上游连接
            upstream.trySend(payload)
        }
        if (tcp.fin) {
            // A FIN consumes one sequence number after the segment's data, hence seq + length + 1.
            myAck = (tcp.seq + payload.size + 1) and 0xFFFFFFFFL
            sendFinAck()
            // Treat remote FIN as a full session close, once the bytes queued before it are sent.
            upstream.close()
        }
    }

    private fun relayFromSocket() {
        val s = socket ?: return
        val buf = ByteArray(8192)
        try {
            val input = s.getInputStream()
            while (!closed) {
                val n = input.read(buf)
                // -1 means the upstream side reached end of stream: a FIN tells the client, and the
                // finally block then closes the session.
                if (n < 0) {
                    sendFinAck()
                    break
                }
                if (n == 0) continue
                // buf is reused by the next read, so each packet gets its own copy.
                val data = buf.copyOf(n)
                // PSH|ACK
                val response = PacketBuilder.buildTcp(
                    srcIp = remoteIp,
                    dstIp = clientIp,
                    srcPort = remotePort,
                    dstPort = clientPort,
                    seq = mySeq,
                    ack = myAck,
                    flags = 24,
                    payload = data,
                )
                writer(response)
                // Advance by the bytes just sent, wrapping at 32 bits: 0xFFFFFFF0 + 32 gives 0x10.
                mySeq = (mySeq + n) and 0xFFFFFFFFL
            }
        } catch (e: Exception) {
            // The upstream connection failed, not closed by us: the RST tells the client.
            if (!closed) sendRst()
        } finally {
            close()
        }
    }

    private fun sendFinAck() {
        // FIN|ACK
        writer(
            PacketBuilder.buildTcp(
                srcIp = remoteIp,
                dstIp = clientIp,
                srcPort = remotePort,
                dstPort = clientPort,
                seq = mySeq,
                ack = myAck,
                flags = 17,
            ),
        )
    }

    private fun sendRst() {
        // RST|ACK
        writer(
            PacketBuilder.buildTcp(
                srcIp = remoteIp,
                dstIp = clientIp,
                srcPort = remotePort,
                dstPort = clientPort,
                seq = mySeq,
                ack = myAck,
                flags = 20,
            ),
        )
    }

    /**
     * Reached from the relay, from the upstream writer, from connect failure and from TunEngine, on
     * several threads; being synchronized, the closed flag makes onClose run once.
     */
    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        relayJob?.cancel()
        try {
            socket?.close()
        } catch (_: Throwable) {
        }
        scope.cancel()
        onClose()
    }
}
