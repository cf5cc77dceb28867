package ru.m16.app.core

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.WebStorage

import androidx.core.content.pm.ShortcutManagerCompat

import java.io.File

import org.json.JSONObject

import ru.m16.app.notify.Notifier
import ru.m16.sdk.MiniAppInfo

/**
 * Учёт установленных приложений: нативные — включением/выключением
 * соответствующего activity-alias, веб-апка — папкой файлов на устройстве.
 */
object Installed {

  /* ===== Нативные (APK-часть) ===== */

  private fun alias(context: Context, info: MiniAppInfo) =
    ComponentName(context.packageName, info.alias)

  /**
   * only an explicit ENABLED counts; the manifest default state reads as not installed.
   */
  fun isNativeInstalled(context: Context, info: MiniAppInfo): Boolean {
    val state = context.packageManager
      .getComponentEnabledSetting(alias(context, info))
    return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
  }

  /** «Установить»: включить точку входа — иконка появится в лаунчере. */
  fun installNative(context: Context, info: MiniAppInfo) {
    // DONT_KILL_APP keeps the shell process alive while the alias is toggled.
    context.packageManager.setComponentEnabledSetting(
      alias(context, info),
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
      PackageManager.DONT_KILL_APP
    )
  }

  /** «Удалить»: выключить точку входа и стереть изоляцию, чтобы переустановка
   * приложения стартовала с чистыми данными. */
  fun uninstallNative(context: Context, info: MiniAppInfo) {
    // the entry point is disabled first, then data is wiped; nativeDataDir recreates the folder
    // just before it is deleted.
    context.packageManager.setComponentEnabledSetting(
      alias(context, info),
      PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
      PackageManager.DONT_KILL_APP
    )
    // Файлы приложения…
    nativeDataDir(context, info.id).deleteRecursively()
    // …и его настройки (SharedPreferences).
    context.getSharedPreferences(nativePrefsName(info.id), Context.MODE_PRIVATE)
      .edit().clear().apply()
    // напоминания удалённого приложения тоже не должны пережить его.
    Notifier.forget(context, info.id)
  }

  /** Изолированная папка данных собственного приложения (аналог песочницы). */
  fun nativeDataDir(context: Context, id: String): File =
    File(context.filesDir, "apps/$id").apply { mkdirs() }

  /** Имя SharedPreferences собственного приложения — под конкретный id, чтобы две
   * разные апки не делили настройки. */
  fun nativePrefsName(id: String) = "app.$id"

  /* ===== Веб (WebView-часть) ===== */

  /** Корень папки веб-апок: filesDir/webapps. */
  fun webBase(context: Context): File =
    File(context.filesDir, "webapps").apply { mkdirs() }

  /**
   * unlike webBase, this neither creates the folder nor checks the id.
   */
  fun webDir(context: Context, id: String) = File(webBase(context), id)

  /** Папка конкретной версии веб-апки: .../webapps/<id>/v<N>. */
  fun webRoot(context: Context, m: WebManifest) =
    File(webDir(context, m.id), "v${m.version}")

  /** SharedPreferences веб-апки — именованный под конкретный id, чтобы разные веб-апки
   * не делили общие настройки. */
  fun webPrefsName(id: String) = "web.$id"

  /** Манифест установленной веб-апки или null, если не установлена. */
  fun web(context: Context, id: String): WebManifest? {
    // ids that fail validId count as not installed before any path is built from them.
    if (!WebManifest.validId(id)) return null
    // манифест лежит в корне папки веб-апки.
    val mfile = File(webDir(context, id), "manifest.json")
    if (!mfile.isFile) return null
    // an unreadable or malformed manifest also counts as not installed instead of throwing.
    return try {
      WebManifest.parse(JSONObject(mfile.readText()))
    } catch (e: Exception) {
      null
    }
  }

  /** Все установленные веб-апки, по имени. */
  fun webApps(context: Context): List<WebManifest> =
    webBase(context).listFiles().orEmpty()
      .filter { it.isDirectory }
      .mapNotNull { web(context, it.name) }
      .sortedBy { it.name.lowercase() }

  /** Удалить веб-апку со всеми данными. */
  fun uninstallWeb(context: Context, m: WebManifest) {
    // Сначала дата-папка — это главное.
    webDir(context, m.id).deleteRecursively()
    // Затем её настройки, чтобы переустановка стартовала «с нуля».
    context.getSharedPreferences(webPrefsName(m.id), Context.MODE_PRIVATE)
      .edit().clear().apply()
    // Хранилище WebView отдельно — это не папка приложения, deleteRecursively его не тронет.
    try {
      // a failure here is ignored so that the slot, reminders and shortcuts are still cleaned up.
      WebStorage.getInstance().deleteOrigin(m.origin)
    } catch (e: Exception) {
    }
    // Освобождаем закреплённый за апкой слот.
    Slots.release(context, m.id)
    // Напоминания удалённой апки тоже не должны пережить её.
    Notifier.forget(context, m.id)
    // Отключаем её ярлыки.
    try {
      // shortcuts use the app id; pinned ones stay visible but disabled with this message.
      ShortcutManagerCompat.disableShortcuts(
        context, listOf(m.id), "Приложение удалено")
    } catch (e: Exception) {
    }
  }
}
