package ru.m16.sdk

import android.content.SharedPreferences

import androidx.activity.ComponentActivity

import java.io.File

/**
 * Контракт между мини-аппами и хостом.
 */
interface HostApi {
    /** Key-value хранилище мини-аппа. */
    fun prefs(appId: String): SharedPreferences

    /** Директория файлов мини-аппа. */
    fun dataDir(appId: String): File

    /**
     * Запросить разрешение для мини-аппа; результат передаётся в result.
     */
    fun ensurePermission(
        activity: ComponentActivity,
        appId: String,
        permission: String,
        result: (granted: Boolean) -> Unit,
    )

    /** Показать уведомление от имени мини-аппа. */
    fun notify(appId: String, notificationId: Int, title: String, text: String)

    /** Снять уведомление. */
    fun cancelNotification(appId: String, notificationId: Int)
}
