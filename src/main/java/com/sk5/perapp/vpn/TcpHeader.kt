/*
 * Reads the fixed TCP header fields that follow an IP header, using absolute offsets from the
 * buffer's position plus ipHeaderLen, so the position does not move. Fewer than 20 remaining bytes
 * give null, and sequence numbers come back unsigned in a Long.
 */
package com.sk5.perapp.vpn

import java.nio.ByteBuffer

data class TcpHeader(
    val srcPort: Int,
    val dstPort: Int,
    val seq: Long,
    val ack: Long,
    /** Header length in bytes, options included. */
    val dataOffset: Int,
    val syn: Boolean,
    val ackFlag: Boolean,
    val fin: Boolean,
    val rst: Boolean,
) {
    companion object {
        fun parse(buf: ByteBuffer, ipHeaderLen: Int): TcpHeader? {
            val o = buf.position() + ipHeaderLen
            if (buf.limit() - o < 20) return null
            // Byte 13 holds the flags: FIN 0x01, SYN 0x02, RST 0x04, ACK 0x10.
            val flags = buf.get(o + 13).toInt()
            return TcpHeader(
                srcPort = buf.getShort(o).toInt() and 0xFFFF,
                dstPort = buf.getShort(o + 2).toInt() and 0xFFFF,
                seq = buf.getInt(o + 4).toLong() and 0xFFFFFFFFL,
                ack = buf.getInt(o + 8).toLong() and 0xFFFFFFFFL,
                dataOffset = (buf.get(o + 12).toInt() shr 4 and 0xF) * 4,
                syn = flags and 0x02 != 0,
                ackFlag = flags and 0x10 != 0,
                fin = flags and 0x01 != 0,
                rst = flags and 0x04 != 0,
            )
        }
    }
}
