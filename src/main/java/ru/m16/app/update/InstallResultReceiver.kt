/*
 * Handles the status broadcast from a PackageInstaller session. When the user must confirm, it
 * starts the installer screen carried in EXTRA_INTENT. Success is ignored, and any other status is
 * logged and shown as a toast with the installer's message. If the confirmation screen cannot be
 * opened, shell notification 1 is posted instead.
 */
package ru.m16.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import android.widget.Toast

import ru.m16.app.notify.Notifier

/**
 * Итог установки из PackageInstaller-сессии: при запросе подтверждения
 * открывает окно установщика, при ошибке пишет в лог и показывает тост.
 */
class InstallResultReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION = "ru.m16.app.INSTALL_RESULT"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status counts as a failure (-1 would be STATUS_PENDING_USER_ACTION).
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    // The typed overload exists only from API 33, and older versions use the
                    // deprecated untyped call covered by the Suppress.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else intent.getParcelableExtra(Intent.EXTRA_INTENT)
                // A receiver's context is not an activity, so the start needs NEW_TASK.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Если окно подтверждения открыть не удалось — оставляем уведомление.
                try {
                    context.startActivity(confirm)
                } catch (e: Exception) {
                    // UpdateJob uses id 1 under the same "shell" tag, so this replaces its update
                    // notification instead of adding a second one.
                    Notifier.postShell(
                        context, 1,
                        "Доступно обновление", "Откройте, чтобы установить")
                }
            }
            PackageInstaller.STATUS_SUCCESS -> Unit
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.w("Updater", "установка не удалась: $message")
                // A message such as "X" gives "Не удалось установить обновление: X", while a null
                // or blank message leaves just the base text.
                Toast.makeText(
                    context,
                    "Не удалось установить обновление" + (message?.takeIf { it.isNotBlank() }
                        ?.let { ": $it" } ?: ""),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
