package com.sk5.perapp.vpn

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer

/**
 * Answers the bound app's DNS queries itself. Names are resolved by this service, whose own
 * traffic stays outside the VPN.
 */
object DnsHelper {

    /** Null for a query that can't be parsed, which is then dropped. */
    fun buildResponse(query: ByteArray): ByteArray? {
        val buf = ByteBuffer.wrap(query)
        // Under 12 bytes there is no full header. A QDCOUNT of 0 leaves no question to answer.
        if (query.size < 12 || buf.getShort(4).toInt() == 0) return null
        // Walks the first question's labels: "example.com" is 7 e x a m p l e 3 c o m 0.
        val labels = mutableListOf<String>()
        var o = 12
        while (true) {
            if (o >= query.size) return null
            val len = query[o].toInt() and 0xFF
            if (len == 0) break
            // Lengths over 63 include compression pointers (0xC0 and up). A query using them is
            // dropped.
            if (len > 63 || o + 1 + len > query.size) return null
            labels += String(query, o + 1, len, Charsets.US_ASCII)
            o += 1 + len
        }
        // o is at the zero byte, followed by QTYPE (2) and QCLASS (2), so the question ends at o +
        // 5.
        val questionEnd = o + 5
        if (questionEnd > query.size) return null
        val qtype = buf.getShort(o + 1).toInt() and 0xFFFF

        var rcode = 0
        // Only A queries (1) are resolved. Any other type gets an answer with no records and rcode
        // 0.
        val answers = if (qtype == 1) {
            try {
                // IPv6 results are dropped, since only A records are written.
                InetAddress.getAllByName(labels.joinToString(".")).filterIsInstance<Inet4Address>()
            } catch (_: UnknownHostException) {
                rcode = 3 // NXDOMAIN
                emptyList()
            }
        } else {
            emptyList()
        }

        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            writeShort(buf.getShort(0).toInt()) // same id
            // QR and RA set; opcode and RD copied from the query.
            writeShort(0x8080 or (buf.getShort(2).toInt() and 0x7900) or rcode)
            // Only the first question is echoed, so QDCOUNT is 1 even if the query had more.
            writeShort(1)
            writeShort(answers.size)
            writeShort(0)
            writeShort(0)
            write(query, 12, questionEnd - 12)
            for (address in answers) {
                // 0xC00C is valid because the question name always starts at offset 12.
                writeShort(0xC00C) // pointer to the name in the question
                writeShort(1) // A
                writeShort(1) // IN
                writeInt(60) // TTL
                writeShort(4)
                write(address.address)
            }
        }
        return bytes.toByteArray()
    }
}
