/*
 * Serves the M16Native message channel for one mini-app page. Each posted message is a JSON object
 * {id, method, args}. handle dispatches on the method, and each branch shown ends by calling the
 * reply closure, which posts {id, result} or {id, error} back through the reply proxy. Work is
 * scoped to the manifest's app: storage is that app's preferences file, notifications carry its
 * id, and the camera needs "camera" in manifest.permissions before Perms.ensure asks Android.
 * Camera answers come later from callbacks; the other branches reply before handle returns, and an
 * exception thrown during handle becomes an error reply.
 */
package ru.m16.app.web

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebView
import android.widget.Toast

import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

import ru.m16.app.core.Installed
import ru.m16.app.core.Perms
import ru.m16.app.core.WebManifest
import ru.m16.app.notify.Notifier

/**
 * Мост M16Native: вызовы sys.* со страницы приложения (m16app.js шлёт
 * {id, method, args}) и ответ {id, result} или {id, error}. Всё делается от имени
 * этого приложения: его id, его настройки, разрешения из его паспорта.
 */
class Bridge(
    private val activity: WebAppActivity,
    private val manifest: WebManifest,
) : WebViewCompat.WebMessageListener {

    /**
     * Maps a passport capability to the Android runtime permissions behind it. "geo" gives both
     * fine and coarse location, and any name not listed gives an empty array.
     */
    companion object {
        /** Runtime-разрешения Android за возможностью из паспорта приложения. */
        fun androidPermissions(cap: String): Array<String> = when (cap) {
            "camera" -> arrayOf(Manifest.permission.CAMERA)
            "microphone" -> arrayOf(Manifest.permission.RECORD_AUDIO)
            "geo" -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            else -> emptyArray()
        }
    }

    /**
     * Evaluated on every access, so each storage.* call opens the preferences file named by
     * Installed.webPrefsName for this page's app id.
     */
    private val storage
        get() = activity.getSharedPreferences(Installed.webPrefsName(manifest.id), Context.MODE_PRIVATE)

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) {
        // Null data or text that is not a JSON object is dropped with no reply at all, since no id
        // can be read from it.
        val call = try { JSONObject(message.data ?: return) } catch (e: Exception) { return }
        // opt keeps the id in whatever JSON type the page sent. When it is absent, put("id", null)
        // adds nothing, so the answer then carries no id.
        val id = call.opt("id")
        // Exactly one of result and error goes out. A null result is written as JSON null, so the
        // page still finds a result key.
        val reply = { result: Any?, error: String? ->
            val answer = JSONObject().put("id", id)
            if (error != null) answer.put("error", error) else answer.put("result", result ?: JSONObject.NULL)
            replyProxy.postMessage(answer.toString())
        }
        // A missing method or wrongly typed args make handle throw JSONException. The catch
        // answers it with the exception's message, or its toString when the message is null.
        try {
            // A call without an args array runs with an empty one, so any method that reads
            // args.getString(0) throws and answers with an error.
            handle(call.getString("method"), call.optJSONArray("args") ?: JSONArray(), reply)
        } catch (e: Exception) {
            reply(null, e.message ?: e.toString())
        }
    }

    private fun handle(method: String, args: JSONArray, reply: (Any?, String?) -> Unit) {
        when (method) {
            "toast" -> {
                Toast.makeText(activity, args.getString(0), Toast.LENGTH_SHORT).show()
                reply(true, null)
            }
            "file.save" -> reply(save(args.getString(0), args.optString(1), args.getString(2)), null)
            "camera.photo" -> {
                // The passport check comes first. Without "camera" in the manifest the call fails
                // even when Android has already granted CAMERA.
                if ("camera" !in manifest.permissions) return reply(null, "нет разрешения camera в паспорте")
                // The reply is deferred to the permission callback, or to takePhoto's callback,
                // which gets args[0] or 1600 when that argument is missing.
                Perms.ensure(activity, androidPermissions("camera")) { ok ->
                    if (!ok) reply(null, "доступ к камере не дан")
                    else activity.takePhoto(args.optInt(0, 1600)) { photo ->
                        if (photo == null) reply(null, "снимок не сделан") else reply(photo, null)
                    }
                }
            }
            "open" -> {
                activity.openExternal(Uri.parse(args.getString(0)))
                reply(true, null)
            }
            "storage.get" -> reply(storage.getString(args.getString(0), null), null)
            "storage.set" -> {
                // apply updates the in-memory preferences at once and writes to disk later, so a
                // following storage.get already sees the value.
                storage.edit().putString(args.getString(0), args.getString(1)).apply()
                reply(true, null)
            }
            "storage.remove" -> {
                storage.edit().remove(args.getString(0)).apply()
                reply(true, null)
            }
            "notify" -> reply(Notifier.post(activity, manifest.id, args.getInt(0), args.getString(1),
                args.optString(2)), null)
            "cancel" -> {
                // Cancels under the same pair of app id and number that notify posted with.
                Notifier.cancel(activity, manifest.id, args.getInt(0))
                reply(true, null)
            }
            else -> reply(null, "неизвестный вызов: $method")
        }
    }

    /** Сохраняет файл (blob:/data:-загрузку) в «Загрузки», куда кладёт файлы и download(). */
    private fun save(name: String, mime: String, base64: String): String {
        // Base64.DEFAULT decodes the standard alphabet and tolerates line breaks. Bad input throws
        // IllegalArgumentException, which comes back to the page as an error.
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // Only the last path segment is kept, so "a/../b/c.txt" saves as "c.txt". A blank result
        // falls back to "download".
        val fileName = File(name).name.ifBlank { "download" }
        val type = mime.ifBlank { "application/octet-stream" }
        // From Android Q the bytes go through MediaStore into the shared Downloads collection.
        // Before Q they go to the app-specific Downloads folder under external files.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, type)
            }
            val resolver = activity.contentResolver
            // insert returns null when the provider refuses. error() then throws, and its message
            // becomes the page's error reply.
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: error("не удалось создать файл")
            resolver.openOutputStream(uri)!!.use { it.write(bytes) }
        } else {
            val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: error("нет папки загрузок")
            // On older versions a file of the same name in that folder is overwritten.
            File(dir, fileName).writeBytes(bytes)
        }
        Toast.makeText(activity, "Сохранено: $fileName", Toast.LENGTH_SHORT).show()
        // The page receives the cleaned name, not the name it asked for.
        return fileName
    }
}
