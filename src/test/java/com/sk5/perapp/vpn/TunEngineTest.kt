/*
 * Drives TunEngine end to end. The test writes IPv4 packets into one FIFO as the app would, and a
 * reader thread queues each whole packet the engine writes to the other. The line lookup returns
 * the current value of line, which points at an in-process ProxyPeer, so TCP reaches the
 * EchoServer or a test's own ServerSocket through the proxy, while UDP to the DNS address on port
 * 53 is answered by the engine. Each test instance starts its own engine, peer and echo server,
 * and tearDown stops them.
 */
package com.sk5.perapp.vpn

import com.sk5.perapp.data.model.ProxyLine
import com.sk5.perapp.proxy.EchoServer
import com.sk5.perapp.proxy.ProxyPeer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bound app's TCP and DNS through TunEngine, wired as the VPN service wires it. */
@RunWith(RobolectricTestRunner::class)
class TunEngineTest {
    private val app = 0x0A080002 // 10.8.0.2, the TUN's address
    private val dns = 0x0A080001 // 10.8.0.1, the TUN's DNS server
    private val loopback = 0x7F000001

    private val echo = EchoServer()
    private val peer = ProxyPeer()
    /**
     * Read on each lookup, so setting it to null leaves new connections with no line.
     */
    private var line: ProxyLine? = ProxyLine(type = "Socks5", host = "127.0.0.1", port = peer.port)

    // Two FIFOs stand in for the TUN's two directions: what the app sends, and what it receives.
    private val dir = Files.createTempDirectory("tun").toFile()
    private val toEngine = fifo("in")
    private val fromEngine = fifo("out")
    /**
     * The engine reads what the test writes to toEngine and writes its packets to fromEngine; the
     * four lookup arguments are ignored.
     */
    private val engine = TunEngine(FileInputStream(toEngine.fd), FileOutputStream(fromEngine.fd), { _, _, _, _ -> line })
    private val received = LinkedBlockingQueue<ByteArray>()

    private fun fifo(name: String): RandomAccessFile {
        val file = File(dir, name)
        ProcessBuilder("mkfifo", file.path).start().waitFor()
        return RandomAccessFile(file, "rw")
    }

    init {
        engine.start()
        // Each packet is read whole: the IPv4 header's total length tells where it ends.
        thread(isDaemon = true) {
            // A failed read ends the loop and the thread.
            runCatching {
                while (true) {
                    val head = ByteArray(20).also { fromEngine.readFully(it) }
                    // Offset 2 holds the total length, so 45 means 25 more bytes after the 20-byte
                    // header.
                    val rest = ByteArray((ByteBuffer.wrap(head).getShort(2).toInt() and 0xFFFF) - 20)
                    fromEngine.readFully(rest)
                    received.put(head + rest)
                }
            }
        }
    }

    @After
    fun tearDown() {
        engine.stop()
        peer.close()
        echo.close()
    }

    private fun send(packet: ByteArray) = toEngine.write(packet)

    private fun sendTcp(srcPort: Int, seq: Long, ack: Long, flags: Int, payload: ByteArray = ByteArray(0), dstPort: Int = echo.port) =
        send(PacketBuilder.buildTcp(app, loopback, srcPort, dstPort, seq, ack, flags, payload))

    /**
     * Waits up to 5 seconds for the next packet the engine wrote.
     */
    private fun next(): ByteArray = received.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no packet from the engine")

    private fun nextTcp(): Pair<TcpHeader, ByteArray> {
        val packet = next()
        // The payload starts at 40, after 20-byte IP and TCP headers.
        return TcpHeader.parse(ByteBuffer.wrap(packet), 20)!! to packet.copyOfRange(40, packet.size)
    }

    @Test
    fun relaysTcpThroughTheLine() {
        // 0x02 is SYN with sequence 1000, so the SYN-ACK must acknowledge 1001.
        sendTcp(40000, 1000, 0, 0x02)
        val (synAck) = nextTcp()
        assertTrue(synAck.syn && synAck.ackFlag)
        assertEquals(1001L, synAck.ack)
        val serverSeq = synAck.seq + 1

        // Data with the handshake's last ACK, before the line's connection can be up.
        sendTcp(40000, 1001, serverSeq, 0x18, "hello".toByteArray())
        // The five bytes of hello move the acknowledgement from 1001 to 1006, and it comes before
        // the echoed data.
        assertEquals(1006L, nextTcp().first.ack)
        val (echoHeader, echoed) = nextTcp()
        assertArrayEquals("hello".toByteArray(), echoed)
        // The echo starts at the engine's first sequence number after its SYN; the proxy saw the
        // packet's destination as its target.
        assertEquals(serverSeq, echoHeader.seq)
        assertEquals(1006L, echoHeader.ack)
        assertEquals("127.0.0.1:${echo.port}", peer.target)

        // 0x11 is FIN|ACK, acknowledging the five echoed bytes; the FIN takes one sequence number,
        // so the reply acks 1007.
        sendTcp(40000, 1006, serverSeq + 5, 0x11)
        val (finAck) = nextTcp()
        assertTrue(finAck.fin && finAck.ackFlag)
        assertEquals(1007L, finAck.ack)
        // The session ends once the bytes before the FIN are sent up the line: a further segment is
        // then reset.
        Thread.sleep(300)
        sendTcp(40000, 1007, serverSeq + 6, 0x10)
        assertTrue(nextTcp().first.rst)
    }

    @Test
    fun bytesSentWithTheFinReachTheTarget() {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { target ->
            val reached = CompletableFuture.supplyAsync { target.accept().use { String(it.getInputStream().readAllBytes()) } }
            sendTcp(40002, 3000, 0, 0x02, dstPort = target.localPort)
            val serverSeq = nextTcp().first.seq + 1
            // FIN|PSH|ACK: the last bytes and the FIN in one segment.
            sendTcp(40002, 3001, serverSeq, 0x19, "bye".toByteArray(), target.localPort)
            // 3001 plus 3 bytes gives ack 3004; the FIN then adds one, giving 3005.
            assertEquals(3004L, nextTcp().first.ack)
            val (finAck) = nextTcp()
            assertTrue(finAck.fin)
            assertEquals(3005L, finAck.ack)
            // readAllBytes returns only at end of stream, so this also shows that the connection
            // through the proxy was closed after the bytes.
            assertEquals("bye", reached.get(5, TimeUnit.SECONDS))
        }
    }

    @Test
    fun targetClosingEndsTheConnectionWithFin() {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { target ->
            thread(isDaemon = true) { target.accept().use { it.getOutputStream().write("done".toByteArray()) } }
            sendTcp(40003, 4000, 0, 0x02, dstPort = target.localPort)
            val serverSeq = nextTcp().first.seq + 1
            // The target writes done and closes; the engine relays the 4 bytes, then a FIN whose
            // sequence number follows them, serverSeq + 4.
            assertArrayEquals("done".toByteArray(), nextTcp().second)
            val (fin) = nextTcp()
            assertTrue(fin.fin)
            assertEquals(serverSeq + 4, fin.seq)
        }
    }

    @Test
    fun synWithNoLineIsReset() {
        line = null
        sendTcp(40001, 5000, 0, 0x02)
        val (rst) = nextTcp()
        assertTrue(rst.rst)
        // With no line the SYN is reset, acknowledging 5000 + 1.
        assertEquals(5001L, rst.ack)
    }

    @Test
    fun answersDnsQuery() {
        // A UDP packet from the app to the DNS address, port 53.
        send(PacketBuilder.buildUdpDnsResponse(app, dns, 5353, 53, DnsHelperTest.query("localhost")))
        val packet = ByteBuffer.wrap(next())
        // The reply goes from the DNS address back to port 5353, with a total length equal to the
        // packet read; its last four bytes are the A record for localhost.
        assertEquals(Ipv4Header(20, packet.limit(), 17, dns, app), Ipv4Header.parse(packet))
        assertEquals(5353, UdpHeader.parse(packet, 20)!!.dstPort)
        assertArrayEquals(byteArrayOf(127, 0, 0, 1), packet.array().copyOfRange(packet.limit() - 4, packet.limit()))
    }
}
