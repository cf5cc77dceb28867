/*
 * Downloads the registry's mini-app list on the IO dispatcher and turns each object of its "apps"
 * array into a CatalogEntry. Optional fields get defaults, while network, HTTP or JSON errors
 * propagate to the caller.
 */
package ru.m16.app.catalog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Загрузка каталога из реестра: {apps:[...]} под /api/miniapps. */
object Catalog {

    /** @throws Exception при недоступности сети или невалидном ответе. */
    suspend fun fetch(): List<CatalogEntry> = withContext(Dispatchers.IO) {
        val url = Http.absolute("/api/miniapps")
        // use closes the response even when parsing below throws.
        Http.client.newCall(Http.get(url)).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            val body = resp.body!!.string()
            // A body without an "apps" array makes getJSONArray throw a JSONException.
            val apps = JSONObject(body).getJSONArray("apps")
            buildList(apps.length()) {
                for (i in 0 until apps.length()) {
                    // Only id is required. For example, {"id":"chess"} gives name "chess", type
                    // "bundle", version 0, size 0 and empty strings elsewhere.
                    val o = apps.getJSONObject(i)
                    add(
                        CatalogEntry(
                            id = o.getString("id"),
                            type = o.optString("type", "bundle"),
                            name = o.optString("name", o.getString("id")),
                            description = o.optString("description", ""),
                            version = o.optInt("version", 0),
                            versionName = o.optString("versionName", ""),
                            url = o.optString("url", ""),
                            sha256 = o.optString("sha256", ""),
                            size = o.optLong("size", 0),
                            icon = o.optString("icon", ""),
                            minShell = o.optInt("minShell", 0),
                        ),
                    )
                }
            }
        }
    }
}
