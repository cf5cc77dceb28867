package ru.m16.app.web

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.m16.app.catalog.CatalogEntry
import ru.m16.app.catalog.Http
import ru.m16.app.core.Installed
import ru.m16.app.core.WebManifest

/**
 * # Доставка вебап
 * Ставит на телефон пакет веб‑приложения по записи каталога: качает zip
 * и сверяет хэш.
 *
 * Разбирая архив, не доверяем именам путей: запись, уводящая за пределы
 * папки распаковки, отвергается.
 *
 * Архив распаковывается в папку incoming и лишь после проверки манифеста
 * целиком переносится на место версии.
 */
object Bundles {

    /** Потолок на суммарный объём пакета после распаковки. */
    private const val MAX_UNPACKED = 200L * 1024 * 1024

    /** Папка пакетов, запаянных прямо в установочный файл. */
    private const val BUNDLED_DIR = "preinstalled"

    /**
     * Вшитые приложения ставит на телефон сам — без интернета, из ассетов
     * установочного файла. Каждый пакет ставится однократно: отметка в
     * настройках остаётся и после удаления приложения, так что удалённое
     * заново не появляется.
     */
    fun installBundled(context: Context) {
        val prefs = context.getSharedPreferences("shell", Context.MODE_PRIVATE)
        val seeded = prefs.getStringSet("bundled_seeded", emptySet())!!.toMutableSet()
        val assets = try {
            context.assets.list(BUNDLED_DIR) ?: return
        } catch (e: Exception) {
            return
        }
        var changed = false
        for (name in assets.filter { it.endsWith(".zip") }) {
            val id = name.removeSuffix(".zip")
            if (id in seeded || !WebManifest.validId(id)) continue
            val zip = File(context.cacheDir, "bundled-$name")
            try {
                // Уже установленный пакет не перезаписываем.
                if (!File(Installed.webDir(context, id), "manifest.json").isFile) {
                    context.assets.open("$BUNDLED_DIR/$name").use { input ->
                        zip.outputStream().use { out -> input.copyTo(out) }
                    }
                    unpack(context, id, zip)
                }
                seeded += id
                changed = true
            } catch (e: Exception) {
                Log.w("m16app", "вшитое приложение $id не установилось", e)
            } finally {
                zip.delete()
            }
        }
        if (changed) prefs.edit().putStringSet("bundled_seeded", seeded).apply()
    }

    /**
     * Ставит пакет. Кидает исключение с человекочитаемой причиной, если
     * загрузка, контроль хэша или проверка манифеста не прошли.
     */
    suspend fun install(context: Context, entry: CatalogEntry): WebManifest =
        withContext(Dispatchers.IO) {
            require(WebManifest.validId(entry.id)) { "недопустимый id: ${entry.id}" }
            val zip = File(context.cacheDir, "bundle-${entry.id}.zip")
            try {
                download(Http.absolute(entry.url), entry.sha256, zip)
                unpack(context, entry.id, zip)
            } finally {
                zip.delete()
            }
        }

    // ── Загрузка под контроль хэша ───────────────────────────────

    /** Качает url в target под контроль sha256; progress получает долю скачанного. */
    internal fun download(url: String, sha256: String, target: File, progress: ((Float) -> Unit)? = null) {
        val request = Http.get(url)
        Http.client.newCall(request).execute().use { resp ->
            check(resp.isSuccessful) { "HTTP ${resp.code}" }
            val digest = MessageDigest.getInstance("SHA-256")
            val total = resp.body!!.contentLength()
            var done = 0L
            resp.body!!.byteStream().use { input ->
                target.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n == -1) break
                        out.write(buf, 0, n)
                        digest.update(buf, 0, n)
                        done += n
                        if (total > 0) progress?.invoke(done.toFloat() / total)
                    }
                }
            }
            if (sha256.isNotBlank()) {
                val got = digest.digest().joinToString("") { "%02x".format(it) }
                check(got.equals(sha256, ignoreCase = true)) {
                    "пакет повреждён при загрузке"
                }
            }
        }
    }

    // ── Распаковка ───────────────────────────────────────────────

    private fun unpack(context: Context, id: String, zip: File): WebManifest {
        val webParent = Installed.webDir(context, id).apply { mkdirs() }
        val incoming = File(webParent, "incoming").apply {
            deleteRecursively()
            mkdirs()
        }
        val incomingRoot = incoming.canonicalPath + File.separator
        var total = 0L

        ZipInputStream(zip.inputStream().buffered()).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                val target = File(incoming, entry.name)
                // Отсекаем выход за пределы нашего каталога.
                check(target.canonicalPath.startsWith(incomingRoot)) {
                    "недопустимый путь в пакете: ${entry.name}"
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                    continue
                }
                target.parentFile?.mkdirs()
                target.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = zin.read(buf)
                        if (n == -1) break
                        total += n
                        check(total <= MAX_UNPACKED) { "пакет слишком большой" }
                        out.write(buf, 0, n)
                    }
                }
            }
        }

        val manifestFile = File(incoming, "manifest.json")
        check(manifestFile.isFile) { "в пакете нет manifest.json" }
        val manifest = WebManifest.parse(JSONObject(manifestFile.readText()))
        check(manifest.id == id) { "id пакета не совпадает с каталогом" }
        // Для внешней ссылки entry не указывает на файл пакета.
        check(manifest.isUrl || File(incoming, manifest.entry).isFile) {
            "в пакете нет ${manifest.entry}"
        }

        // Переносим распакованное на место версии.
        val dest = Installed.webRoot(context, manifest)
        dest.deleteRecursively()
        check(incoming.renameTo(dest)) { "не удалось разместить пакет" }
        File(webParent, "manifest.json").writeText(manifest.toJson().toString())
        // Прежние версии этого id не нужны.
        webParent.listFiles()?.forEach { child ->
            if (child.isDirectory && child.name != dest.name) child.deleteRecursively()
        }
        return manifest
    }

}
