/*
 * Builds packets from scratch. Each builder lays out a transport header, fills its checksum over a
 * pseudo-header plus the segment, then wraps it with buildIp, which adds the 20-byte IPv4 header
 * and its own checksum.
 */
package com.sk5.perapp.vpn

import java.nio.ByteBuffer

/** Builds whole IPv4 packets, with their IPv4 and TCP or UDP checksums, to write to the TUN. */
object PacketBuilder {

    fun buildTcp(
        srcIp: Int,
        dstIp: Int,
        srcPort: Int,
        dstPort: Int,
        seq: Long,
        ack: Long,
        flags: Int,
        payload: ByteArray = ByteArray(0),
    ): ByteArray {
        // A 20-byte header with no options, where (5 shl 4) puts data offset 5 words in the high
        // nibble. toInt keeps the low 32 bits, so seq 0xFFFFFFFF is written as the same four
        // bytes.
        val tcp = ByteBuffer.allocate(20 + payload.size)
            .putShort(srcPort.toShort())
            .putShort(dstPort.toShort())
            .putInt(seq.toInt())
            .putInt(ack.toInt())
            .put((5 shl 4).toByte())
            .put(flags.toByte())
            .putShort(0xFFFF.toShort()) // window
            .putShort(0) // checksum, filled below
            .putShort(0) // urgent pointer
            .put(payload)
            .array()
        // The checksum field is still 0 here, as the sum requires, and the length passed is the
        // whole segment.
        putChecksum(tcp, 16, pseudoHeaderSum(srcIp, dstIp, 6, tcp.size))
        return buildIp(srcIp, dstIp, 6, tcp)
    }

    fun buildUdpDnsResponse(
        serverIp: Int,
        clientIp: Int,
        serverPort: Int,
        clientPort: Int,
        dnsPayload: ByteArray,
    ): ByteArray {
        val udp = ByteBuffer.allocate(8 + dnsPayload.size)
            .putShort(serverPort.toShort())
            .putShort(clientPort.toShort())
            .putShort((8 + dnsPayload.size).toShort())
            .putShort(0)
            .put(dnsPayload)
            .array()
        // The UDP checksum sits at offset 6.
        putChecksum(udp, 6, pseudoHeaderSum(serverIp, clientIp, 17, udp.size))
        // A computed UDP checksum of 0 is sent as 0xFFFF, since 0 means "no checksum".
        if (udp[6] == 0.toByte() && udp[7] == 0.toByte()) {
            udp[6] = -1
            udp[7] = -1
        }
        return buildIp(serverIp, clientIp, 17, udp)
    }

    private fun buildIp(srcIp: Int, dstIp: Int, protocol: Int, body: ByteArray): ByteArray {
        val packet = ByteBuffer.allocate(20 + body.size)
            .put(0x45.toByte())
            .put(0)
            .putShort((20 + body.size).toShort())
            .putShort(0) // identification
            .putShort(0x4000.toShort()) // don't fragment
            .put(64) // TTL
            .put(protocol.toByte())
            .putShort(0) // checksum, filled below
            .putInt(srcIp)
            .putInt(dstIp)
            .put(body)
            .array()
        // Only the 20 header bytes are summed, with no pseudo-header; the body already carries its
        // own checksum.
        putChecksum(packet, 10, 0, length = 20)
        return packet
    }

    private fun pseudoHeaderSum(srcIp: Int, dstIp: Int, protocol: Int, length: Int): Long =
        (srcIp.toLong() ushr 16 and 0xFFFF) + (srcIp and 0xFFFF) +
            (dstIp.toLong() ushr 16 and 0xFFFF) + (dstIp and 0xFFFF) + protocol + length

    /** The ones' complement checksum of data[0, length) plus initial, written at data[at]. */
    private fun putChecksum(data: ByteArray, at: Int, initial: Long, length: Int = data.size) {
        var sum = initial
        // An odd final byte is paired with a zero byte.
        for (i in 0 until length step 2) {
            val hi = data[i].toInt() and 0xFF
            val lo = if (i + 1 < length) data[i + 1].toInt() and 0xFF else 0
            sum += (hi shl 8) or lo
        }
        // Carries fold back in: 0x12345 becomes 0x2345 + 0x1 = 0x2346.
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        val checksum = sum.inv().toInt() and 0xFFFF
        data[at] = (checksum shr 8).toByte()
        data[at + 1] = checksum.toByte()
    }
}
