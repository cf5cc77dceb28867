package ru.m16.app.core

import ru.m16.sdk.MiniAppInfo

/**
 * Реестр нативных мини-приложений. Сейчас пуст.
 */
object Registry {
  val native: List<MiniAppInfo> = emptyList()

  /**
   * while native is empty this is always null, so callers fall back to web apps.
   */
  fun find(id: String): MiniAppInfo? = native.firstOrNull { it.id == id }
}
