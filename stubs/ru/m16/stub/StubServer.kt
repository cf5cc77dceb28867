package ru.m16.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the catalog server and the shell's update server, which can't be had here. It serves,
 * on 127.0.0.1, what the files it holds make:
 * - GET /api/miniapps: {"apps":[…]}, one entry per bundle folder (zipped on each request) or .zip file
 *   in [apps], its id the folder's or file's name and its fields from the bundle's manifest.json, with
 *   the zip's real sha256 and size; GET /bundles/<id>.zip and /icons/<id> serve the zip and the icon;
 * - GET /apps: the store page, an install link per app;
 * - GET /api/shell: {"versions":[…]} for the APK files in [updates] (version read by `aapt dump
 *   badging`), each with its absolute URL, sha256 and size; GET /updates/<file> serves the file.
 */
class StubServer(private val apps: File, private val updates: File) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Base URL of this server, for the m16.catalog and m16.updates settings. */
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                try {
                    handle(it)
                } catch (e: Exception) {
                    send(it, 500, "text/plain", e.toString().toByteArray())
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val name = path.substringAfterLast('/')
        when {
            path == "/api/miniapps" -> send(exchange, 200, "application/json", catalog().toString().toByteArray())
            path == "/apps" -> send(exchange, 200, "text/html; charset=utf-8", storePage().toByteArray())
            path == "/api/shell" -> send(exchange, 200, "application/json", versions().toString().toByteArray())
            path.startsWith("/bundles/") -> send(exchange, 200, "application/zip", bundle(name.removeSuffix(".zip")))
            path.startsWith("/icons/") -> {
                val icon = File(File(apps, name), manifest(name).optString("icon", "icon.png"))
                if (icon.isFile) send(exchange, 200, "image/png", icon.readBytes()) else notFound(exchange)
            }
            path.startsWith("/updates/") && File(updates, name).isFile ->
                send(exchange, 200, "application/vnd.android.package-archive", File(updates, name).readBytes())
            else -> notFound(exchange)
        }
    }

    private fun ids(): List<String> = apps.listFiles().orEmpty()
        .filter { it.isDirectory || it.name.endsWith(".zip") }
        .map { it.name.removeSuffix(".zip") }
        .sorted()

    private fun catalog() = JSONObject().put("apps", JSONArray(ids().map { id ->
        val m = manifest(id)
        val zip = bundle(id)
        JSONObject()
            .put("id", id)
            .put("type", m.optString("type", "bundle"))
            .put("name", m.optString("name", id))
            .put("description", m.optString("description"))
            .put("version", m.optInt("version"))
            .put("versionName", m.optString("versionName"))
            .put("url", "/bundles/$id.zip")
            .put("sha256", sha256(zip))
            .put("size", zip.size)
            .put("icon", "/icons/$id")
    }))

    /** The bundle's manifest.json, or an empty object when it has none. */
    private fun manifest(id: String): JSONObject {
        val folder = File(apps, id)
        val text = if (folder.isDirectory) File(folder, "manifest.json").takeIf { it.isFile }?.readText()
        else ZipFile(File(apps, "$id.zip")).use { zip ->
            zip.getEntry("manifest.json")?.let { e -> zip.getInputStream(e).reader().readText() }
        }
        return JSONObject(text ?: "{}")
    }

    /** A .zip file as it is; a folder zipped with its files in name order and fixed times. */
    private fun bundle(id: String): ByteArray {
        val zipFile = File(apps, "$id.zip")
        if (zipFile.isFile) return zipFile.readBytes()
        val folder = File(apps, id)
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            folder.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(folder).invariantSeparatorsPath).apply { time = 0 })
                zip.write(file.readBytes())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    private fun storePage(): String = buildString {
        append("<!doctype html><meta charset=\"utf-8\"><title>Магазин</title><ul>")
        for (id in ids()) {
            val m = manifest(id)
            append("<li id=\"$id\"><a href=\"$base/apps/install/$id\">${m.optString("name", id)}</a> ")
            append("${m.optString("description")} <span></span></li>")
        }
        append("</ul><script>window.onShellState=function(){var s=JSON.parse(M16Store.state());")
        append("for(var id in s.installed){var li=document.getElementById(id);")
        append("if(li)li.lastChild.textContent='установлено, v'+s.installed[id];}};")
        append("if(window.M16Store)onShellState();</script>")
    }

    private fun versions() = JSONObject().put("versions", JSONArray(
        updates.listFiles().orEmpty().filter { it.name.endsWith(".apk") }.sortedBy { it.name }.map { apk ->
            val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start()
                .inputStream.reader().readText()
            val bytes = apk.readBytes()
            JSONObject()
                .put("versionCode", Regex("versionCode='(\\d+)'").find(badging)!!.groupValues[1].toInt())
                .put("versionName", Regex("versionName='([^']*)'").find(badging)!!.groupValues[1])
                .put("url", "$base/updates/${apk.name}")
                .put("sha256", sha256(bytes))
        }))

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun notFound(exchange: HttpExchange) = send(exchange, 404, "text/plain", "not found".toByteArray())

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
