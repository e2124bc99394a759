/*
 * Checks ProxyConnector.connect for every kind of line, with a local echo server as the final
 * target and a ProxyPeer as the proxy. Each case opens a tunnel, confirms that bytes go both ways,
 * then inspects what the peer recorded: the target it was asked for and the credentials it
 * received. Refusals and a failing API endpoint must surface as IOException.
 */
package com.sk5.perapp.proxy

import com.sk5.perapp.data.model.ProxyLine
import com.sk5.perapp.data.model.ProxyType
import java.io.IOException
import java.net.InetAddress
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** ProxyConnector.connect for each line type, against peers on this machine. */
class ProxyConnectorTest {
    /**
     * One echo server serves the whole test and is closed after it.
     */
    private val echo = EchoServer()

    @After
    fun tearDown() = echo.close()

    /**
     * Every line points at loopback; user and pass default to empty, meaning no account.
     */
    private fun line(type: ProxyType, port: Int, user: String = "", pass: String = "") =
        ProxyLine(type = type.label, host = "127.0.0.1", port = port, username = user, password = pass)

    /**
     * An API line's host holds the mock server's full URL instead of a proxy address.
     */
    private fun apiLine(api: MockWebServer, user: String = "", pass: String = "") =
        ProxyLine(type = ProxyType.API.label, host = api.url("/ip").toString(), username = user, password = pass)

    /** Connects through the line to the echo server, and checks that the tunnel carries bytes both ways. */
    private fun assertTunnel(line: ProxyLine, targetHost: String = "127.0.0.1") {
        // The 5000 ms read timeout turns a stalled tunnel into an exception instead of a hang.
        runBlocking { ProxyConnector.connect(line, targetHost, echo.port) }.use { socket ->
            socket.soTimeout = 5000
            socket.getOutputStream().write("ping".toByteArray())
            // readNBytes(4) blocks until four bytes arrive or the stream ends.
            assertEquals("ping", String(socket.getInputStream().readNBytes(4)))
        }
    }

    @Test
    fun socks5WithAndWithoutPassword() {
        ProxyPeer().use { peer ->
            assertTunnel(line(ProxyType.SOCKS5, peer.port))
            assertEquals("127.0.0.1:${echo.port}", peer.target)
            assertNull(peer.credentials)
        }
        ProxyPeer(socks5Password = true).use { peer ->
            assertTunnel(line(ProxyType.SOCKS5, peer.port, "user", "secret"), targetHost = "localhost")
            assertEquals("localhost:${echo.port}", peer.target)
            assertEquals("user:secret", peer.credentials)
        }
    }

    @Test
    fun socks4SendsTheAddressAndSocks4aTheName() {
        ProxyPeer().use { peer ->
            assertTunnel(line(ProxyType.SOCKS4, peer.port, "id"), targetHost = "localhost")
            // Although "localhost" was asked for, SOCKS4 is expected to send the resolved
            // 127.0.0.1.
            assertEquals("127.0.0.1:${echo.port}", peer.target)
            // The SOCKS4 user id travels where the credentials would.
            assertEquals("id", peer.credentials)
        }
        ProxyPeer().use { peer ->
            assertTunnel(line(ProxyType.SOCKS4A, peer.port), targetHost = "localhost")
            assertEquals("localhost:${echo.port}", peer.target)
        }
    }

    @Test
    fun httpConnectSendsProxyAuthorization() {
        ProxyPeer().use { peer ->
            assertTunnel(line(ProxyType.HTTP, peer.port, "user", "secret"))
            assertEquals("127.0.0.1:${echo.port}", peer.target)
            // Credentials.basic yields the "Basic" header value built from user and secret.
            assertEquals(Credentials.basic("user", "secret"), peer.credentials)
        }
    }

    @Test
    fun httpsAndSslyTunnelOverTlsToTheHostTheCertificateNames() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val serverTls = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        // Sets the JVM-wide default SSL context to one that trusts this certificate, and the
        // setting outlasts this test.
        SSLContext.setDefault(HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslContext())
        for (type in listOf(ProxyType.HTTPS, ProxyType.SSLY)) {
            // Port 0 picks a free port, and the socket listens on loopback only.
            val server = serverTls.sslContext().serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
            ProxyPeer(server = server).use { peer ->
                assertTunnel(line(type, peer.port).copy(host = "localhost"))
                assertEquals("127.0.0.1:${echo.port}", peer.target)
                // The certificate names localhost only, so a line that names 127.0.0.1 is refused.
                assertThrows(IOException::class.java) { assertTunnel(line(type, peer.port)) }
            }
        }
    }

    /**
     * A local-network line has no proxy at all, yet must still reach the echo server.
     */
    @Test
    fun localNetworkConnectsDirectly() = assertTunnel(ProxyLine(type = ProxyType.LOCAL_NETWORK.label))

    @Test
    fun apiLinesGoThroughTheProxyTheyName() {
        MockWebServer().use { api ->
            ProxyPeer(socks5Password = true).use { peer ->
                // host:port keeps the Api line's own account, as Socks5.
                api.enqueue(MockResponse().setBody("127.0.0.1:${peer.port}"))
                assertTunnel(apiLine(api, "user", "secret"))
                assertEquals("user:secret", peer.credentials)

                // The five-field reply names its own account and type, which take the place of the
                // line's empty ones.
                api.enqueue(MockResponse().setBody("127.0.0.1:${peer.port}:id:x:Socks4"))
                assertTunnel(apiLine(api))
                assertEquals("id", peer.credentials)

                // A JSON reply names each field, here an HTTP proxy with its own account.
                api.enqueue(MockResponse().setBody("""{"host":"127.0.0.1","port":${peer.port},"username":"j","password":"k","type":"HTTP"}"""))
                assertTunnel(apiLine(api))
                assertEquals(Credentials.basic("j", "k"), peer.credentials)
            }
        }
    }

    @Test
    fun refusalsEndInIOException() {
        for (type in listOf(ProxyType.SOCKS5, ProxyType.SOCKS4, ProxyType.HTTP)) {
            ProxyPeer(refuse = true).use { peer ->
                assertThrows(IOException::class.java) { assertTunnel(line(type, peer.port)) }
            }
        }
        // A 500 from the API endpoint must also fail the connect.
        MockWebServer().use { api ->
            api.enqueue(MockResponse().setResponseCode(500))
            assertThrows(IOException::class.java) { assertTunnel(apiLine(api)) }
        }
    }
}
