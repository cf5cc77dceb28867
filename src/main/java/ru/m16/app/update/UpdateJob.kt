/*
 * Checks for a newer shell build once a day in the background. onStartJob starts a coroutine and
 * returns true, and the coroutine itself reports the end through jobFinished. When no activity is
 * visible and installing is allowed, it installs the download at once. Otherwise it posts shell
 * notification 1 so the user can install later. onStopJob cancels the coroutine and asks for a
 * retry.
 */
package ru.m16.app.update

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import ru.m16.app.App
import ru.m16.app.notify.Notifier

/**
 * Фоновая проверка обновлений раз в сутки. Если ни одна активность не
 * видна и установка разрешена — ставит сразу, иначе показывает уведомление.
 */
class UpdateJob : JobService() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later starts can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var running: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        running = scope.launch {
            try {
                val update = Updater.fetchNewer()
                if (update != null) {
                    val apk = Updater.download(applicationContext, update)
                    if (App.visibleActivities == 0 && Updater.canInstall(applicationContext)) {
                        Updater.install(applicationContext, apk)
                    } else {
                        Notifier.postShell(
                            context = applicationContext, notificationId = 1,
                            title = "Доступно обновление",
                            text = "Версия ${update.versionName} — откройте, чтобы установить",
                        )
                    }
                }
                // false means no retry, and the periodic schedule goes on unchanged.
                jobFinished(params, false)
            } catch (e: Exception) {
                Log.w("Updater", "фоновая проверка обновления не удалась", e)
                // true asks the scheduler to retry this run with backoff.
                jobFinished(params, true)
            }
        }
        // true tells the system the work goes on asynchronously until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running?.cancel()
        return true // перепланировать
    }

    companion object {
        private const val JOB_ID = 1001

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // A job that is already pending is kept as it is, so repeated calls neither restart
            // its period nor add a second copy.
            if (scheduler.getPendingJob(JOB_ID) != null) return
            // The job runs every 24 hours on any network and stays scheduled across reboots.
            scheduler.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context, UpdateJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(TimeUnit.HOURS.toMillis(24))
                    .setPersisted(true)
                    .build()
            )
        }
    }
}
