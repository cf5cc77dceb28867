package ru.m16.app.launch

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import ru.m16.app.catalog.HomeActivity
import ru.m16.app.core.Installed
import ru.m16.app.core.Registry
import ru.m16.app.core.Slots
import ru.m16.app.web.WebAppActivity

/**
 * Вход по ссылке `m16app://app/<id>`: открывает приложение по id из
 * последнего сегмента пути, а если его нет — показывает тост и
 * возвращает на главный экран каталога.
 */
class LaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent?.data?.lastPathSegment
        if (id == null || !open(this, id)) {
            Toast.makeText(this, "Приложение не установлено", Toast.LENGTH_SHORT).show()
            // Цель не найдена — уводим на главный экран каталога.
            startActivity(Intent(this, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // Runs on both paths, so this activity never stays on screen itself.
        finish()
    }

    companion object {
        /** Ссылка на приложение с данным id. */
        fun uri(id: String): Uri = Uri.parse("m16app://app/$id")

        /** VIEW-интент на эту активность со ссылкой на приложение. */
        fun intent(context: Context, id: String): Intent =
            Intent(Intent.ACTION_VIEW, uri(id), context, LaunchActivity::class.java)

        /**
         * Запускает приложение: вшитую активность из реестра либо
         * слот для установленного веб-приложения. Возвращает false,
         * если ни того, ни другого нет.
         */
        fun open(context: Context, id: String): Boolean {
            // A registry entry takes precedence over an installed web app with the same id. Its
            // activity is resolved inside this app's own package.
            val intent = Registry.find(id)
                ?.let { Intent().setComponent(ComponentName(context.packageName, it.activity)) }
                ?: if (Installed.web(context, id) != null) {
                    Intent(context, Slots.activityFor(Slots.acquire(context, id)))
                        .putExtra(WebAppActivity.EXTRA_APP_ID, id)
                } else return false
            // NEW_TASK is required because callers may pass a non-activity context.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        }
    }
}
