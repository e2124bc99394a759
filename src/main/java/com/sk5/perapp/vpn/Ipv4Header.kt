/*
 * Reads the fixed fields of an IPv4 header with absolute gets from the buffer's current position,
 * leaving the position unchanged. It returns null when the bytes are too short or not IPv4.
 * Addresses stay as raw big-endian Ints, the form IpUtil.intToIp and PacketBuilder use.
 */
package com.sk5.perapp.vpn

import java.nio.ByteBuffer

data class Ipv4Header(
    val headerLength: Int,
    val totalLength: Int,
    val protocol: Int,
    val srcIp: Int,
    val dstIp: Int,
) {
    companion object {
        fun parse(buf: ByteBuffer): Ipv4Header? {
            val o = buf.position()
            if (buf.limit() - o < 20) return null
            val first = buf.get(o).toInt()
            if (first shr 4 and 0xF != 4) return null
            // IHL counts 32-bit words: 5 gives the plain 20-byte header.
            val headerLength = (first and 0xF) * 4
            if (headerLength < 20 || buf.limit() - o < headerLength) return null
            return Ipv4Header(
                headerLength = headerLength,
                totalLength = buf.getShort(o + 2).toInt() and 0xFFFF,
                protocol = buf.get(o + 9).toInt() and 0xFF,
                srcIp = buf.getInt(o + 12),
                dstIp = buf.getInt(o + 16),
            )
        }
    }
}
