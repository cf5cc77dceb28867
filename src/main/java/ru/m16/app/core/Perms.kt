package ru.m16.app.core

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import java.util.concurrent.atomic.AtomicInteger

/**
 * Запрос runtime-разрешений по требованию: нужные разрешения просим у пользователя
 * при первом обращении к фиче, а не общим списком на старте.
 */
object Perms {

  /**
   * each request gets its own registry key so parallel requests don't collide.
   */
  private val counter = AtomicInteger()

  fun granted(activity: ComponentActivity, permissions: Array<String>) =
    permissions.all {
      ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

  /** Запросить недостающие разрешения из списка; колбэк — что в итоге разрешено. */
  fun ensure(activity: ComponentActivity, permissions: Array<String>, result: (Boolean) -> Unit) {
    // if everything is already granted, the callback runs at once with no dialog.
    if (granted(activity, permissions)) { result(true); return }
    // declared before registering so the callback can unregister itself; a launcher registered
    // this way is not tied to the lifecycle.
    var launcher: ActivityResultLauncher<Array<String>>? = null
    launcher = activity.activityResultRegistry.register(
      "perm#${counter.incrementAndGet()}",
      ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
      launcher?.unregister()
      // диалог геолокации может выдать приблизительную (COARSE) точность при запросе
      // точной (FINE); для геолокации считаем успехом любую из них. Прочие разрешения — строго.
      result(granted(activity, permissions) || anyLocationGranted(activity, permissions))
    }
    launcher.launch(permissions)
  }

  private fun anyLocationGranted(activity: ComponentActivity, permissions: Array<String>): Boolean {
    val location = permissions.filter { it.contains("LOCATION") }
    // the fallback applies only when every requested permission is a location one; e.g. CAMERA
    // with FINE_LOCATION stays strict.
    if (location.isEmpty() || location.size != permissions.size) return false
    return location.any {
      ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }
  }
}
