package com.sk5.perapp.vpn

/**
 * Each byte is masked, so a negative int (first octet 128 or more) still prints right.
 */
object IpUtil {
    /** Big-endian, as read from the packet: 0x7F000001 gives "127.0.0.1". */
    fun intToIp(ip: Int): String = (3 downTo 0).joinToString(".") { (ip shr (it * 8) and 0xFF).toString() }
}
