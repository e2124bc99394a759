/*
 * Tests DnsHelper.buildResponse with packets from query(), which TunEngineTest also uses:
 * localhost gets one A record, an unknown name gets NXDOMAIN, another type gets an empty answer,
 * and a truncated packet gets null.
 */
package com.sk5.perapp.vpn

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DnsHelperTest {
    companion object {
        /** A standard recursive query with one question. */
        fun query(name: String, type: Int = 1): ByteArray {
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).apply {
                // Header: ID 0x1234, flags 0x0100 (recursion desired), one question and no other
                // records; then length-prefixed labels, a zero byte, the type (1 is A, 28 is AAAA)
                // and class 1 (IN).
                writeShort(0x1234)
                writeShort(0x0100)
                writeShort(1)
                repeat(3) { writeShort(0) }
                name.split(".").forEach { writeByte(it.length); writeBytes(it) }
                writeByte(0)
                writeShort(type)
                writeShort(1)
            }
            return bytes.toByteArray()
        }
    }

    @Test
    fun answersLocalhostWithItsAddress() {
        val q = query("localhost")
        val r = ByteBuffer.wrap(DnsHelper.buildResponse(q)!!)
        assertEquals(0x1234, r.getShort(0).toInt())
        // 0x8180 sets QR, RD and RA with response code 0; the answer count sits at offset 6.
        assertEquals(0x8180, r.getShort(2).toInt() and 0xFFFF)
        assertEquals(1, r.getShort(6).toInt())
        assertArrayEquals(q.copyOfRange(12, q.size), r.array().copyOfRange(12, q.size))
        assertArrayEquals(byteArrayOf(127, 0, 0, 1), r.array().copyOfRange(r.limit() - 4, r.limit()))
    }

    @Test
    fun unknownNameIsNxdomainOtherTypesEmptyAndGarbageDropped() {
        val nx = ByteBuffer.wrap(DnsHelper.buildResponse(query("no-such-host.invalid"))!!)
        // The low four bits of the flags are the response code; 3 is NXDOMAIN.
        assertEquals(3, nx.getShort(2).toInt() and 0xF)
        assertEquals(0, nx.getShort(6).toInt())
        val aaaa = ByteBuffer.wrap(DnsHelper.buildResponse(query("localhost", type = 28))!!)
        assertEquals(0x8180, aaaa.getShort(2).toInt() and 0xFFFF)
        assertEquals(0, aaaa.getShort(6).toInt())
        // Twenty bytes cut the question short, so no response is built.
        assertNull(DnsHelper.buildResponse(query("localhost").copyOf(20)))
    }
}
