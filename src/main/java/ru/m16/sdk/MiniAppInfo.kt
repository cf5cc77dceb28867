package ru.m16.sdk

/** Метаданные мини-аппа. */
data class MiniAppInfo(
    val id: String,            // id мини-аппа
    val title: String,         // название
    val description: String,   // описание
    val iconRes: Int,          // иконка мини-аппа
    val smallIconRes: Int,     // маленькая иконка
    val activity: String,      // имя класса Activity мини-аппа
    val alias: String,         // имя activity-alias
    val permissions: List<String>, // требуемые разрешения
)
