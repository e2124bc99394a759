/*
 * Connects to a target through the proxy described by a ProxyLine and returns the connected
 * socket. The blocking socket work runs on Dispatchers.IO. Each proxy type goes to its matching
 * protocol client, LOCAL_NETWORK connects straight to the target, and API lines are first resolved
 * over HTTP.
 */
package com.sk5.perapp.proxy

import com.sk5.perapp.data.model.ProxyLine
import com.sk5.perapp.data.model.ProxyType
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProxyConnector {

    suspend fun connect(
        line: ProxyLine,
        targetHost: String,
        targetPort: Int,
        protect: ((Socket) -> Unit)? = null
    ): Socket = withContext(Dispatchers.IO) {
        when (line.proxyType) {
            ProxyType.SOCKS5 -> Socks5Client.connect(line, targetHost, targetPort, protect)
            // The flag is resolveLocally: SOCKS4 resolves the name here, while SOCKS4A sends the
            // name to the proxy.
            ProxyType.SOCKS4 -> Socks4Client.connect(line, targetHost, targetPort, true, protect)
            ProxyType.SOCKS4A -> Socks4Client.connect(line, targetHost, targetPort, false, protect)
            ProxyType.HTTP -> HttpConnectClient.connect(line, targetHost, targetPort, false, protect)
            // Both types use TLS to reach the proxy.
            ProxyType.HTTPS, ProxyType.SSLY -> HttpConnectClient.connect(line, targetHost, targetPort, true, protect)
            ProxyType.LOCAL_NETWORK -> direct(targetHost, targetPort, protect)
            ProxyType.API -> {
                val resolved = ApiProxyResolver.resolve(line)
                // The recursive call dispatches again on the resolved line's type.
                connect(resolved, targetHost, targetPort, protect)
            }
        }
    }

    /**
     * Connects to the target itself, with the same protect hook and 15-second timeout the proxy
     * clients use.
     */
    private fun direct(targetHost: String, targetPort: Int, protect: ((Socket) -> Unit)?): Socket =
        Socket().apply {
            protect?.invoke(this)
            tcpNoDelay = true
            connect(InetSocketAddress(targetHost, targetPort), 15000)
        }
}
