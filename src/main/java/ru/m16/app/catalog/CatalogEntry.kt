/*
 * Immutable record of one registry mini-app as parsed by Catalog.
 */
package ru.m16.app.catalog

/** Запись каталога реестра (ответ под /api/miniapps). */
data class CatalogEntry(
    val id: String,
    val type: String,
    val name: String,
    val description: String,
    val version: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val icon: String,
    val minShell: Int,
) {
    /**
     * Exact, case-sensitive match; the default "bundle" and any other type count as non-native.
     */
    val isNative: Boolean get() = type == "native"
}
