/*
 * Turns an app's JSON passport into a WebManifest and back; toJson writes the same snake_case keys
 * that parse reads. parse checks the id, type, start_url and entry before building the object, and
 * origin and startPage are derived from type on every read.
 */
package ru.m16.app.core

import android.net.Uri
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Паспорт приложения.
 */
data class WebManifest(
    val id: String,
    val name: String,
    val description: String,
    val type: String,
    val version: Int,
    val versionName: String,
    val icon: String,
    val entry: String,
    val startUrl: String,
    val permissions: List<String>,
    val userAgentSuffix: String = ""
) {
    val isUrl get() = type == TYPE_URL

    /** Хост из origin приложения или пустая строка. */
    val host: String get() = Uri.parse(origin).host ?: ""

    val origin: String
        get() = if (isUrl) {
            val u = Uri.parse(startUrl)
            val port = if (u.port > 0) ":${u.port}" else ""
            "${u.scheme}://${u.host}$port"
        } else "https://$id.$BUNDLE_ZONE"

    val startPage: String
        get() = if (isUrl) startUrl else "$origin/$entry"

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("description", description)
        .put("type", type)
        .put("version", version)
        .put("versionName", versionName)
        .put("icon", icon)
        .put("entry", entry)
        .put("start_url", startUrl)
        .put("permissions", JSONArray(permissions))
        .put("user_agent_suffix", userAgentSuffix)

    companion object {
        const val BUNDLE_ZONE = "m16app.test"
        const val TYPE_BUNDLE = "bundle"
        const val TYPE_URL = "url"

        // The id must be a lowercase letter followed by 1–30 lowercase letters or digits, so 2–31
        // characters in all: "a" fails and "a1" passes. It is also used as the subdomain in
        // origin.
        private val ID = Regex("^[a-z][a-z0-9]{1,30}$")

        fun validId(id: String) = ID.matches(id)

        @Throws(JSONException::class)
        fun parse(json: JSONObject): WebManifest {
            val id = json.getString("id")
            require(validId(id)) { "недопустимый id приложения: $id" }

            // A missing type counts as bundle. require throws IllegalArgumentException rather than
            // JSONException.
            val type = json.optString("type", TYPE_BUNDLE)
            require(type == TYPE_BUNDLE || type == TYPE_URL) { "неизвестный тип: $type" }
            val startUrl = json.optString("start_url", "")
            // Для url-приложения допускаются только адреса http и https.
            if (type == TYPE_URL) require(startUrl.startsWith("https://") || startUrl.startsWith("http://")) {
                "у приложения типа url нет start_url"
            }

            // Защита от path traversal: в имени не должно быть `..`.
            val entry = json.optString("entry", "index.html").trimStart('/')
            // Leading slashes are already stripped, so "/app/index.html" becomes "app/index.html".
            // Any "..", even inside "a..b", is rejected.
            require(!entry.contains("..")) { "недопустимый entry" }

            // When permissions is missing, the result is an empty list. version must be present;
            // versionName defaults to its text.
            val perms = json.optJSONArray("permissions")
            return WebManifest(
                id = id,
                name = json.optString("name", id),
                description = json.optString("description", ""),
                type = type,
                version = json.getInt("version"),
                versionName = json.optString("versionName", json.getInt("version").toString()),
                icon = json.optString("icon", "icon.png"),
                entry = entry,
                startUrl = startUrl,
                permissions = (0 until (perms?.length() ?: 0)).map { perms!!.getString(it) },
                // Переводы строк заменяются пробелами, длина ограничена 80 символами.
                userAgentSuffix = json.optString("user_agent_suffix", "")
                    .replace("\r", " ").replace("\n", " ").trim().take(80)
            )
        }
    }
}
