/*
 * Connects mini-apps to shell services, keyed by appId throughout. Files and preferences come from
 * names that Installed derives per app, and notifications go through Notifier with the appId and
 * the app's own notification id. A permission request first passes a check against the app's
 * Registry record; only then does it reach Perms and the system prompt.
 */
package ru.m16.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.activity.ComponentActivity
import java.io.File
import ru.m16.app.core.Installed
import ru.m16.app.core.Perms
import ru.m16.app.core.Registry
import ru.m16.app.notify.Notifier
import ru.m16.sdk.HostApi

/**
 * Реализация HostApi для оболочки.
 *
 * ensurePermission сверяет запрашиваемое приложением разрешение с разрешениями
 * в его паспорте: мини-апп не может получить разрешение, которого нет в
 * паспорте.
 */
internal class ShellHostApi(private val context: Context) : HostApi {

    override fun dataDir(appId: String): File = Installed.nativeDataDir(context, appId)

    /**
     * Each appId gets its own private preferences file, so apps never share keys.
     */
    override fun prefs(appId: String): SharedPreferences =
        context.getSharedPreferences(Installed.nativePrefsName(appId), Context.MODE_PRIVATE)

    override fun notify(appId: String, notificationId: Int, title: String, text: String) {
        Notifier.post(context, appId, notificationId, title, text)
    }

    override fun cancelNotification(appId: String, notificationId: Int) =
        Notifier.cancel(context, appId, notificationId)

    override fun ensurePermission(
        activity: ComponentActivity,
        appId: String,
        permission: String,
        result: (Boolean) -> Unit,
    ) {
        // An appId unknown to Registry yields an empty list, so every permission it asks for is
        // refused.
        val declared = Registry.find(appId)?.permissions.orEmpty()
        if (permission !in declared) {
            Log.w("m16app", "$appId просит $permission, которого нет в его паспорте")
            // The refusal is delivered at once, on the calling thread, without any system dialog.
            result(false)
            return
        }
        // Perms may show the system prompt and reports the outcome through the same callback.
        Perms.ensure(activity, arrayOf(permission), result)
    }
}
