package ru.m16.app.catalog

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.m16.app.BuildConfig

/** Общий OkHttp-клиент оболочки. */
object Http {
    val userAgent: String = ""

    /** База реестра; для запусков и тестов на этой машине её подменяет свойство m16.catalog. */
    val catalogBase: String get() = System.getProperty("m16.catalog") ?: BuildConfig.CATALOG_BASE

    /** Сервер обновлений оболочки; для запусков и тестов — свойство m16.updates. */
    val updateBase: String get() = System.getProperty("m16.updates") ?: BuildConfig.UPDATE_BASE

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
        return catalogBase.trimEnd('/') + "/" + url.trimStart('/')
    }

    /** Относительный путь обновлений → абсолютный URL на сервере загрузок. */
    fun absoluteUpdate(url: String): String {
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        return "https://download.host.example/" + url.trimStart('/')
    }
}
