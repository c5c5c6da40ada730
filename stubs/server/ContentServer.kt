/*
 * Stand-in for the app's content servers (cdn.example, content.cdn.example, promo-cdn.example,
 * cdn.books-app.example, cdn.bookstore.example, blobs.example), which cannot be reached here.
 * It serves stubs/server/files over HTTPS on 127.0.0.1:443 for any of those hosts: the JVM
 * resolves them to this machine through -Djdk.net.hosts.file and trusts the key made by
 * tools/link-resources.sh. A request for <path>/X.zip with no such file is answered with the
 * folder <path>/X zipped. Surefire starts it as a JUnit run listener, before the first test.
 * While the system property stubs.server.down is "true" it answers 503, as a server that is down;
 * while stubs.server.slow is "true" it waits a second before each answer, as a slow network.
 */
package stubs.server

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class ContentServer : RunListener() {

    override fun testRunStarted(description: Description?) {
        start()
    }

    companion object {
        private val root = File("stubs/server/files")
        private var server: HttpsServer? = null

        @Synchronized
        fun start() {
            if (server != null) return
            val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12")
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(keyStore, password)
            val ssl = SSLContext.getInstance("TLS")
            ssl.init(keys.keyManagers, null, null)
            val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            https.httpsConfigurator = HttpsConfigurator(ssl)
            https.createContext("/") { exchange ->
                if (System.getProperty("stubs.server.slow") == "true") Thread.sleep(1000)
                val down = System.getProperty("stubs.server.down") == "true"
                val body = if (down) null else read(exchange.requestURI.path.trimStart('/'))
                exchange.sendResponseHeaders(if (down) 503 else if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                if (body != null) exchange.responseBody.use { it.write(body) }
                exchange.close()
            }
            https.start()
            server = https
        }

        private fun read(path: String): ByteArray? {
            val file = File(root, path)
            if (file.isFile) return file.readBytes()
            val folder = File(root, path.removeSuffix(".zip"))
            if (!path.endsWith(".zip") || !folder.isDirectory) return null
            val bytes = ByteArrayOutputStream()
            ZipOutputStream(bytes).use { zip ->
                folder.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach {
                    zip.putNextEntry(ZipEntry(it.relativeTo(folder).path))
                    zip.write(it.readBytes())
                    zip.closeEntry()
                }
            }
            return bytes.toByteArray()
        }
    }
}
