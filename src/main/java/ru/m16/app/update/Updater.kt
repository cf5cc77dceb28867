package ru.m16.app.update

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.m16.app.BuildConfig
import ru.m16.app.catalog.Http
import ru.m16.app.core.Installed
import ru.m16.app.core.Registry
import ru.m16.app.web.Bundles

/**
 * Обновление самой оболочки: версия на сервере обновлений, загрузка APK под
 * контроль хэша и установка через сессию PackageInstaller.
 */
object Updater {

    /** Версия оболочки на сервере (ответ под /api/shell). */
    class Latest(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val sha256: String,
    )

    private const val PENDING_NATIVE = "pending_native"

    private fun prefs(context: Context) = context.getSharedPreferences("shell", Context.MODE_PRIVATE)

    private fun dir(context: Context) = File(context.cacheDir, "updates").apply { mkdirs() }

    /** Самая новая версия на сервере, если она новее этой сборки; иначе null. */
    suspend fun fetchNewer(): Latest? = withContext(Dispatchers.IO) {
        val url = Http.updateBase.trimEnd('/') + "/api/shell"
        Http.client.newCall(Http.get(url)).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            val versions = JSONObject(resp.body!!.string()).getJSONArray("versions")
            (0 until versions.length()).map { versions.getJSONObject(it) }
                .map {
                    Latest(it.getInt("versionCode"), it.optString("versionName"), it.getString("url"),
                        it.optString("sha256"))
                }
                .filter { it.versionCode > BuildConfig.VERSION_CODE }
                .maxByOrNull { it.versionCode }
        }
    }

    /** Качает APK версии; progress получает долю скачанного. Хэш сверяется, как у пакетов. */
    suspend fun download(context: Context, latest: Latest, progress: ((Float) -> Unit)? = null): File =
        withContext(Dispatchers.IO) {
            val target = File(dir(context), "shell-${latest.versionCode}.apk")
            Bundles.download(Http.absoluteUpdate(latest.url), latest.sha256, target, progress)
            target
        }

    /** Передаёт APK установщику; итог придёт в InstallResultReceiver. */
    fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("shell.apk", 0, apk.length()).use { out ->
                    input.copyTo(out)
                    session.fsync(out)
                }
            }
            val intent = Intent(context, InstallResultReceiver::class.java)
                .setAction(InstallResultReceiver.ACTION)
            // MUTABLE: the installer fills in the status extras.
            val result = PendingIntent.getBroadcast(context, sessionId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            session.commit(result.intentSender)
        }
    }

    /** Разрешено ли оболочке ставить приложения. */
    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** Экран системы, где оболочке разрешают ставить приложения. */
    fun openInstallPermission(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}")))
    }

    /** Удаляет скачанные APK тех версий, что уже установлены. */
    fun cleanupInstalled(context: Context) {
        dir(context).listFiles().orEmpty().forEach { file ->
            val code = file.name.removePrefix("shell-").removeSuffix(".apk").toIntOrNull()
            if (code == null || code <= BuildConfig.VERSION_CODE) file.delete()
        }
    }

    /** Помечает нативное приложение, которое придёт с обновлением оболочки (null — снять). */
    fun setPendingNative(context: Context, id: String?) {
        prefs(context).edit().putString(PENDING_NATIVE, id).apply()
    }

    /** Включает ожидаемое нативное приложение, как только реестр обновлённой сборки его знает. */
    fun finishPendingNative(context: Context) {
        val id = prefs(context).getString(PENDING_NATIVE, null) ?: return
        val app = Registry.find(id) ?: return
        Installed.installNative(context, app)
        setPendingNative(context, null)
    }
}
