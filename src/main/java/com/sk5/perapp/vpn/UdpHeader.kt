/*
 * Reads the three UDP header fields that follow the IP header, returning null when fewer than
 * eight bytes remain.
 */
package com.sk5.perapp.vpn

import java.nio.ByteBuffer

data class UdpHeader(
    val srcPort: Int,
    val dstPort: Int,
    val length: Int,
) {
    companion object {
        fun parse(buf: ByteBuffer, ipHeaderLen: Int): UdpHeader? {
            val o = buf.position() + ipHeaderLen
            if (buf.limit() - o < 8) return null
            // Masking turns the signed short into 0–65535, so port 65535 does not read as -1.
            val src = buf.getShort(o).toInt() and 0xFFFF
            val dst = buf.getShort(o + 2).toInt() and 0xFFFF
            val len = buf.getShort(o + 4).toInt() and 0xFFFF
            return UdpHeader(src, dst, len)
        }
    }
}
