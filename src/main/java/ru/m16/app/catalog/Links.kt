package ru.m16.app.catalog

import android.net.Uri
import ru.m16.app.core.WebManifest

/** Глубокие ссылки на установку и удаление мини-аппов. */
object Links {
    /** Раздел магазина в пути ссылок. */
    const val STORE_PATH = "apps"

    /** URL страницы магазина. */
    val storeUrl: String
        get() = Http.catalogBase.trimEnd('/') + "/" + STORE_PATH

    class Request(val install: Boolean, val id: String)

    /**
     * Возвращает запрос для ссылки или null, если ссылка не наша/неразборчивая.
     */
    fun parse(uri: Uri?): Request? {
        uri ?: return null
        val segments = uri.pathSegments
        val action: String
        val id: String
        when (uri.scheme) {
            "m16app" -> {
                // host = действие, первый сегмент = id
                action = uri.host ?: return null
                id = segments.firstOrNull() ?: return null
            }
            "https", "http" -> {
                // /apps/{действие}/{id}
                if (segments.size != 3 || segments[0] != STORE_PATH) return null
                action = segments[1]
                id = segments[2]
            }
            else -> return null
        }
        if (!WebManifest.validId(id)) return null
        return when (action) {
            "install" -> Request(install = true, id = id)
            "remove" -> Request(install = false, id = id)
            else -> null
        }
    }
}
