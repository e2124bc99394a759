/*
 * Round-trips packets built by PacketBuilder through the header parsers and checks the IPv4, TCP
 * and UDP checksums. onesSum adds the checked bytes, and with a correct checksum in place the sum
 * must be 0xFFFF.
 */
package com.sk5.perapp.vpn

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PacketTest {
    private val app = 0x0A080002 // 10.8.0.2
    private val server = 0x7F000001 // 127.0.0.1

    /** The ones' complement sum of checked data that carries its own checksum is 0xFFFF. */
    private fun onesSum(vararg parts: ByteArray): Int {
        var sum = 0L
        for (part in parts) for (i in part.indices step 2) {
            // Adds big-endian 16-bit words; a part of odd length gets a zero pad byte, as the
            // 11-byte UDP segment below needs.
            sum += ((part[i].toInt() and 0xFF) shl 8) or (if (i + 1 < part.size) part[i + 1].toInt() and 0xFF else 0)
        }
        // Folds carries back into the low 16 bits until none remain.
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum.toInt()
    }

    private fun pseudoHeader(packet: ByteArray, protocol: Int) =
        ByteBuffer.allocate(12).put(packet, 12, 8).put(0).put(protocol.toByte())
            .putShort((packet.size - 20).toShort()).array()

    @Test
    fun tcpRoundTripsWithValidChecksums() {
        val payload = "hello".toByteArray()
        // Flags 24 is 0x18, PSH|ACK; a sequence number near 2^32 checks that it reads back
        // unsigned.
        val packet = PacketBuilder.buildTcp(server, app, 443, 40000, 0xFFFFFFF0L, 4242L, 24, payload)
        val buf = ByteBuffer.wrap(packet)
        val ip = Ipv4Header.parse(buf)!!
        // Total length 45 is 20 IP + 20 TCP + 5 payload bytes.
        assertEquals(Ipv4Header(20, 45, 6, server, app), ip)
        val tcp = TcpHeader.parse(buf, ip.headerLength)!!
        assertEquals(TcpHeader(443, 40000, 0xFFFFFFF0L, 4242L, 20, false, true, false, false), tcp)
        assertArrayEquals(payload, packet.copyOfRange(40, 45))
        assertEquals(0xFFFF, onesSum(packet.copyOf(20)))
        assertEquals(0xFFFF, onesSum(pseudoHeader(packet, 6), packet.copyOfRange(20, packet.size)))
        assertEquals("127.0.0.1", IpUtil.intToIp(ip.srcIp))
    }

    @Test
    fun udpResponseHasValidChecksums() {
        val packet = PacketBuilder.buildUdpDnsResponse(server, app, 53, 5353, byteArrayOf(1, 2, 3))
        val buf = ByteBuffer.wrap(packet)
        val ip = Ipv4Header.parse(buf)!!
        assertEquals(17, ip.protocol)
        // UDP length 11 is the 8-byte header plus 3 payload bytes.
        assertEquals(UdpHeader(53, 5353, 11), UdpHeader.parse(buf, ip.headerLength))
        assertEquals(0xFFFF, onesSum(packet.copyOf(20)))
        assertEquals(0xFFFF, onesSum(pseudoHeader(packet, 17), packet.copyOfRange(20, packet.size)))
    }

    @Test
    fun parsersRefuseWhatIsNotThere() {
        val packet = PacketBuilder.buildTcp(server, app, 1, 2, 0, 0, 2)
        assertNull(Ipv4Header.parse(ByteBuffer.wrap(packet, 0, 19)))
        // 0x60 puts version 6 in the high nibble, which the IPv4 parser refuses.
        assertNull(Ipv4Header.parse(ByteBuffer.wrap(packet.copyOf().also { it[0] = 0x60 })))
        assertNull(TcpHeader.parse(ByteBuffer.wrap(packet, 0, 39), 20))
        assertTrue(TcpHeader.parse(ByteBuffer.wrap(packet), 20)!!.syn)
    }
}
