package ru.m16.app.core

import android.app.ActivityManager
import android.content.Context
import ru.m16.app.web.WebSlot0
import ru.m16.app.web.WebSlot1
import ru.m16.app.web.WebSlot2
import ru.m16.app.web.WebSlot3
import ru.m16.app.web.WebSlot4
import ru.m16.app.web.WebSlot5
import ru.m16.app.web.WebSlot6
import ru.m16.app.web.WebSlot7

/**
 * Пул из 8 слотов приложений. Каждому слоту соответствует своя активити.
 */
object Slots {
    private val classes = arrayOf(
        WebSlot0::class.java, WebSlot1::class.java, WebSlot2::class.java, WebSlot3::class.java,
        WebSlot4::class.java, WebSlot5::class.java, WebSlot6::class.java, WebSlot7::class.java
    )

    private fun prefs(context: Context) =
        context.getSharedPreferences("slots", Context.MODE_PRIVATE)

    /**
     * The slot must be 0..7; other values throw ArrayIndexOutOfBoundsException.
     */
    fun activityFor(slot: Int): Class<*> = classes[slot]

    /** Какое приложение сейчас сидит в слоте (appId или null). */
    fun owner(context: Context, slot: Int): String? = prefs(context).getString("s$slot", null)

    /**
     * Берёт слот для приложения: своя прописка, иначе свободный, иначе самый давно
     * открывавшийся.
     */
    @Synchronized
    fun acquire(context: Context, appId: String): Int {
        val p = prefs(context)
        val now = System.currentTimeMillis()
        // Key s<n> holds the app owning slot n, and t<n> holds the time it was last acquired.
        val owners = classes.indices.map { p.getString("s$it", null) }

        var slot = owners.indexOf(appId)
        if (slot < 0) slot = owners.indexOfFirst { it == null }
        // A slot with no stored time reads as 0 and is taken first. The index range is never
        // empty, so the fallback 0 is not reached.
        if (slot < 0) {
            // Все заняты другими приложениями: выкидываем самое давно открывавшееся.
            slot = classes.indices.minByOrNull { p.getLong("t$it", 0L) } ?: 0
        }
        // The time is refreshed even when the app already held the slot, so reopening keeps it
        // from eviction. apply() updates the in-memory values at once, so the next call sees them.
        p.edit().putString("s$slot", appId).putLong("t$slot", now).apply()
        return slot
    }

    /** Освобождает слот и убирает с экрана живые экземпляры активити этого слота. */
    @Synchronized
    fun release(context: Context, appId: String) {
        val p = prefs(context)
        // Returns quietly when the app holds no slot.
        val slot = classes.indices.firstOrNull { p.getString("s$it", null) == appId } ?: return
        p.edit().remove("s$slot").remove("t$slot").apply()

        // Закрываем задания, запущенные на активити этого слота.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (t in am.appTasks) {
            val component = t.taskInfo.baseIntent.component ?: continue
            if (component.className == classes[slot].name) t.finishAndRemoveTask()
        }
    }
}
