package ru.m16.app

import android.app.Activity
import android.app.Application
import android.os.Bundle

import ru.m16.app.notify.Notifier
import ru.m16.app.update.UpdateJob
import ru.m16.app.web.Bundles
import ru.m16.sdk.Host

/**
 * Приложение оболочки: при старте даёт мини-аппам HostApi, создаёт каналы
 * уведомлений, ставит вшитые пакеты и планирует ежедневную проверку обновлений.
 */
class App : Application() {

    companion object {
        /** Сколько активностей сейчас на экране; UpdateJob ставит обновление сам только при нуле. */
        @Volatile
        var visibleActivities = 0
            private set
    }

    override fun onCreate() {
        super.onCreate()
        Host.api = ShellHostApi(this)
        Notifier.init(this)
        Bundles.installBundled(this)
        UpdateJob.schedule(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { visibleActivities++ }
            override fun onActivityStopped(activity: Activity) { visibleActivities-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
