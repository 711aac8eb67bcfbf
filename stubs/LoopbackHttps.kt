// Stand-in helper for the outside servers (see README): an HTTPS server on loopback with a
// certificate made when it starts, which this JVM then trusts.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

open class LoopbackHttps(handler: (HttpExchange) -> Unit) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val port: Int get() = server.address.port
    val base: String get() = "https://localhost:$port"

    init {
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange -> exchange.use { handler(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        private const val PASSWORD = "loopback"

        fun HttpExchange.answer(status: Int, body: ByteArray) {
            sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            responseBody.write(body)
        }

        /** keytool makes the key pair; both the servers and the JVM's HTTPS clients use it. */
        val tls: SSLContext by lazy {
            val file = File.createTempFile("loopback", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "loopback", "-keyalg", "EC", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
            check(made == 0) { "keytool failed" }
            val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD.toCharArray()) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            SSLContext.getInstance("TLS").apply {
                init(keys.keyManagers, trust.trustManagers, null)
                // Sets the JVM-wide default for HttpsURLConnection, so clients in this JVM trust
                // this generated certificate in place of the JVM's default trust roots.
                HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
            }
        }
    }
}
