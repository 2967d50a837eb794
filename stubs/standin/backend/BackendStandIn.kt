// Stand-in for the app's backend server (not served here): the framed msgpack TCP protocol of /work/shared/protocol.md
// and the small HTTP side (update check, APK download, logo zip), on loopback only. The start launcher and the tests
// run it in-process; its answers come from the requests, the catalogue file and its own state (see Backend.kt).
package standin.backend

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.msgpack.jackson.dataformat.MessagePackFactory
import java.awt.image.BufferedImage
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.time.Clock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.concurrent.thread

/**
 * start() binds both ports on 127.0.0.1 (0 = any free port); [tcpPort]/[httpPort] then hold the bound ports,
 * [tcpAddress] is the app's DS_DNS entry ("http://127.0.0.1:<tcp>") and [httpBase] its URL_UPDATE.
 */
class BackendStandIn(tcpPort: Int = 0, httpPort: Int = 0, val catalogue: File = File("stubs/standin/backend/catalogue.json")) {
    var tcpPort = tcpPort; private set
    var httpPort = httpPort; private set
    val tcpAddress get() = "http://127.0.0.1:$tcpPort"
    val httpBase get() = "http://127.0.0.1:$httpPort/"

    private val backend = Backend(ObjectMapper().readValue(catalogue, Map::class.java)) { tcpAddress to httpBase }
    /** The server's clock (in the catalogue's CONFIG.TIME_ZONE); tests may fix it. */
    var clock: Clock
        get() = backend.clock
        set(value) { backend.clock = value }
    val catalogueData: Map<*, *> get() = backend.cat
    /** Changes one catalogue setting (e.g. "UPDATE" "VERSAO" = an offered version, "CONFIG" "WEB_VIEW"); later answers read it. */
    @Suppress("UNCHECKED_CAST")
    fun setSetting(section: String, key: String, value: Any?) { synchronized(backend) { (backend.cat[section] as MutableMap<Any?, Any?>)[key] = value } }

    private val msgpack = ObjectMapper(MessagePackFactory()).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    private var server: ServerSocket? = null
    private var http: HttpServer? = null
    private var httpPool: ExecutorService? = null
    private val clients = ConcurrentHashMap.newKeySet<Socket>()

    @Synchronized
    fun start(): BackendStandIn {
        if (server != null) return this
        val loopback = InetAddress.getByName("127.0.0.1")
        val ss = ServerSocket(tcpPort, 50, loopback)
        server = ss; tcpPort = ss.localPort
        thread(isDaemon = true, name = "standin-tcp-accept") {
            while (!ss.isClosed) {
                val s = try { ss.accept() } catch (e: IOException) { break }
                clients += s
                thread(isDaemon = true, name = "standin-tcp-${s.port}") {
                    try { serve(s) } catch (e: IOException) { } finally { clients -= s; try { s.close() } catch (e: IOException) { } }
                }
            }
        }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "standin-http").apply { isDaemon = true } }
        http = HttpServer.create(InetSocketAddress(loopback, httpPort), 0).apply {
            createContext("/") { ex -> try { route(ex) } catch (e: Exception) { runCatching { reply(ex, 500, ByteArray(0)) } } finally { ex.close() } }
            executor = pool
            start()
        }
        httpPool = pool; httpPort = http!!.address.port
        return this
    }

    @Synchronized
    fun stop() {
        server?.close(); server = null
        clients.forEach { try { it.close() } catch (e: IOException) { } }; clients.clear()
        http?.stop(0); http = null
        httpPool?.shutdownNow(); httpPool = null
    }

    // ---- TCP: frames of magic 0x4A43 | flags (1 = gzip) | length (u16) | payload | CRC32 of the bytes before it ----
    private fun serve(s: Socket) {
        s.tcpNoDelay = true
        val inp = DataInputStream(BufferedInputStream(s.getInputStream()))
        val out = s.getOutputStream()
        while (!s.isClosed) {
            val magic = try { inp.readUnsignedShort() } catch (e: EOFException) { return }
            if (magic != MAGIC) return                       // not this protocol: drop the connection
            val flags = inp.readUnsignedByte()
            val payload = ByteArray(inp.readUnsignedShort()).also { inp.readFully(it) }
            val crc = inp.readInt().toLong() and 0xFFFFFFFFL
            val reply = if (crc32(header(flags, payload.size) + payload) != crc) fail("Pacote inválido (CRC)") else try {
                val req = msgpack.readValue(if (flags == 1) GZIPInputStream(payload.inputStream()).readBytes() else payload, Map::class.java)
                val f = req.str("f") ?: throw Bad("Evento ausente")
                mapOf("s" to true, "m" to "", "d" to backend.handle(f, req.str("i") ?: "", req["d"]))
            } catch (e: Bad) { fail(e.message ?: "Erro") } catch (e: Exception) { fail("Erro no servidor: ${e.javaClass.simpleName} ${e.message ?: ""}") }
            var frame = frame(msgpack.writeValueAsBytes(reply))
            if (frame == null) frame = frame(msgpack.writeValueAsBytes(fail("Resposta grande demais")))!!
            out.write(frame); out.flush()
        }
    }

    private fun fail(m: String) = mapOf("s" to false, "m" to m, "d" to null)
    private fun header(flags: Int, n: Int) = ByteBuffer.allocate(5).putShort(MAGIC.toShort()).put(flags.toByte()).putShort(n.toShort()).array()

    /** One frame for the payload, gzipped when over 100 bytes as the client does; null if it can't fit in 65535 bytes. */
    private fun frame(data: ByteArray): ByteArray? {
        val zip = data.size > 100
        val body = if (zip) ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write(data) } }.toByteArray() else data
        if (body.size > 0xFFFF) return null
        val head = header(if (zip) 1 else 0, body.size) + body
        return head + ByteBuffer.allocate(4).putInt(crc32(head).toInt()).array()
    }

    // ---- HTTP: update check, APK download, logo zip ----------------------------------------------------------------
    private fun route(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val upd = catalogueData["UPDATE"] as? Map<*, *> ?: emptyMap<String, Any>()
        val file = upd.str("ARQUIVO") ?: "revenda-update.apk"
        when (ex.requestURI.path.trim('/')) {
            "pls_developCheckVersion", "pls_checkVersion" ->
                reply(ex, 200, (if (newer(upd.str("VERSAO") ?: "", q["version"] ?: "")) file else "").toByteArray())
            "pls_developDownload", "pls_download" -> if (q["file"] == file) reply(ex, 200, apk(upd.str("VERSAO") ?: "")) else reply(ex, 404, ByteArray(0))
            "logo" -> if (q["file"] == (catalogueData["TERMINAL"] as? Map<*, *>)?.str("ID_REGIAO")) reply(ex, 200, logoZip()) else reply(ex, 404, ByteArray(0))
            else -> reply(ex, 404, ByteArray(0))
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    /** True when the offered version (dotted numbers) is above the asked one; an empty offer means no update. */
    private fun newer(offer: String, asked: String): Boolean {
        if (offer.isBlank()) return false
        val a = offer.split('.').map { it.toIntOrNull() ?: 0 }; val b = asked.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) { val c = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 }); if (c != 0) return c > 0 }
        return false
    }

    private fun zip(entries: Map<String, ByteArray>) = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z -> entries.forEach { (name, data) -> z.putNextEntry(ZipEntry(name)); z.write(data); z.closeEntry() } }
    }.toByteArray()

    /** Not an installable APK: a small zip in its shape, enough for the download and the install call. */
    private fun apk(version: String) = zip(mapOf(
        "AndroidManifest.xml" to "<manifest package=\"com.app.revenda\" android:versionName=\"$version\"/>".toByteArray(),
        "assets/standin.txt" to "Revenda update $version from the backend stand-in\n".toByteArray()))

    /** The region's images as solid-colour PNGs. */
    private fun logoZip() = zip(linkedMapOf(
        "ic_splash.png" to png(320, 320, 0x1E88E5), "ic_login.png" to png(240, 120, 0x43A047),
        "ic_toolbar.png" to png(160, 48, 0xFFB300), "ic_impressao.png" to png(384, 96, 0x9E9E9E)))

    private fun png(w: Int, h: Int, rgb: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    companion object {
        const val MAGIC = 19011
    }
}
