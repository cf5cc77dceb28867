/*
 * Shows notifications for catalog apps and for the shell itself. Each app gets its own channel
 * "app.<id>" in the "apps" group, created on each post. Shell messages go to the "shell" channel,
 * which only init creates, so on API 26+ init must run before postShell. App notifications are
 * tagged with the app id and shell notifications with "shell", and tapping either opens
 * LaunchActivity or the shell's launcher screen. forget removes an app's channel once the app is
 * gone.
 */
package ru.m16.app.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import ru.m16.app.R
import ru.m16.app.core.Icons
import ru.m16.app.core.Registry
import ru.m16.app.launch.LaunchActivity

/**
 * Уведомления: у каждого приложения свой канал в общей группе
 * «Приложения», у оболочки — отдельный канал.
 */
object Notifier {
    const val CHANNEL_SHELL = "shell"
    private const val GROUP_APPS = "apps"

    /** Создаёт группу приложений и канал оболочки. */
    fun init(context: Context) {
        // Channels and groups exist only from API 26, so older versions skip straight out.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannelGroup(NotificationChannelGroup(GROUP_APPS, "Приложения"))
        // Creating a channel whose id already exists only refreshes its name and keeps the user's
        // settings, so repeated init calls do not reset anything.
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_SHELL, "Обновления и установка", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /** Включены ли уведомления и, на API 33+, выдано ли разрешение на них. */
    fun canNotify(context: Context): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        // Below API 33 there is no POST_NOTIFICATIONS runtime permission, so the enabled switch
        // alone decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * For example, app id "notes" gives channel "app.notes", and forget deletes that same id.
     */
    private fun channelId(appId: String) = "app.$appId"

    private fun ensureChannel(context: Context, appId: String, title: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // This runs on every post, so the channel name follows the app's current title while the
        // importance the user chose is kept.
        val channel = NotificationChannel(channelId(appId), title, NotificationManager.IMPORTANCE_DEFAULT)
        channel.group = GROUP_APPS
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /** Тег уведомления — id приложения, так номера разных приложений не пересекаются. */
    fun post(context: Context, appId: String, notificationId: Int, title: String, text: String): Boolean {
        // Returns false before any channel is created, so an app that never managed to post leaves
        // no channel behind.
        if (!canNotify(context)) return false
        val appTitle = Icons.titleOf(context, appId)
        ensureChannel(context, appId, appTitle)
        val nativeApp = Registry.find(appId)
        // Falls back to the shell icon for a web app with no registry entry, or for a registry
        // entry whose smallIconRes is 0.
        val iconRes = nativeApp?.smallIconRes?.takeIf { it != 0 } ?: R.drawable.ic_stat_shell
        val notification = NotificationCompat.Builder(context, channelId(appId))
            .setSmallIcon(iconRes)
            .setLargeIcon(Icons.forApp(context, appId))
            .setSubText(appTitle)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(launchIntent(context, appId))
            .build()
        // The tag and the number together identify the notification. Number 1 from two different
        // apps gives two notifications, while reposting number 1 for the same app replaces the
        // first one.
        NotificationManagerCompat.from(context).notify(appId, notificationId, notification)
        return true
    }

    fun cancel(context: Context, appId: String, notificationId: Int) {
        // This must get the same appId tag and number that post used, or nothing is removed.
        NotificationManagerCompat.from(context).cancel(appId, notificationId)
    }

    /**
     * Уведомления самой оболочки (обновление, установка) в канале
     * «Обновления и установка». С appId открывает это приложение,
     * без него — главный экран оболочки.
     */
    fun postShell(
        context: Context,
        notificationId: Int,
        title: String,
        text: String,
        appId: String? = null,
    ) {
        if (!canNotify(context)) return
        // Without appId the shell's launcher intent is used with request code 0. With appId,
        // LaunchActivity handles the tap, so a missing app ends on the catalog home screen.
        val intent = if (appId != null) launchIntent(context, appId) else {
            PendingIntent.getActivity(
                context, 0,
                context.packageManager.getLaunchIntentForPackage(context.packageName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        // No channel is created here; on API 26+ this relies on the "shell" channel from init.
        val notification = NotificationCompat.Builder(context, CHANNEL_SHELL)
            .setSmallIcon(R.drawable.ic_stat_shell)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(intent)
            .build()
        // Using the channel name as the tag keeps shell notification 1 apart from any app's
        // notification 1.
        NotificationManagerCompat.from(context).notify(CHANNEL_SHELL, notificationId, notification)
    }

    /** Открытие приложения через LaunchActivity; код запроса — хэш id. */
    private fun launchIntent(context: Context, appId: String) =
        PendingIntent.getActivity(
            context, appId.hashCode(),
            LaunchActivity.intent(context, appId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Удаляет канал приложения, которого больше нет. */
    fun forget(context: Context, appId: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).deleteNotificationChannel(channelId(appId))
        }
    }
}
