package ru.m16.sdk

/** Сервис-локатор для доступа мини-аппов к HostApi. */
object Host {
    /**
     * Set before any mini-app reads it, or access throws; volatile for cross-thread visibility.
     */
    @Volatile
    lateinit var api: HostApi
}
