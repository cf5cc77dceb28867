package ru.m16.app.catalog

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Общий OkHttp-клиент оболочки. */
object Http {
    val userAgent: String = ""

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun get(url: String): Request = Request.Builder()
        .url(url)
        .header("User-Agent", userAgent)
        .build()

    /** Относительный путь реестра → абсолютный URL на базе реестра. */
    fun absolute(url: String): String {
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        return "".trimEnd(*charArrayOf()) + "/" + url.trimStart(*charArrayOf())
    }

    /** Относительный путь обновлений → абсолютный URL на сервере загрузок. */
    fun absoluteUpdate(url: String): String {
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        return "https://download.host.example".trimEnd(*charArrayOf()) + "/" + url.trimStart(*charArrayOf())
    }
}
