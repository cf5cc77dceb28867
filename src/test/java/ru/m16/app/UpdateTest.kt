/*
 * Tests the shell's self-update: the Home banner, the install-permission dialog, the
 * PackageInstaller session and InstallResultReceiver, the daily UpdateJob, and a native app that
 * waits for a shell update. Copying the prepared APK into the stub's updates folder makes the
 * server list it. Failure cases tamper with or delete the served file, fail the session or close
 * the stub, then check the toast text, the update button and the installer sessions.
 */
package ru.m16.app

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.m16.app.catalog.HomeActivity
import ru.m16.app.update.InstallResultReceiver
import ru.m16.app.update.UpdateJob

class UpdateTest : ShellTest() {

    /**
     * Path relative to the tests' working directory.
     */
    private val newer = File("stubs/updates/m16-1.0.2.apk")
    private val installer get() = app.packageManager.packageInstaller

    private fun HomeActivity.bannerText() = findViewById<TextView>(R.id.update_text).text.toString()

    private fun tapUpdate(home: HomeActivity) = home.findViewById<View>(R.id.update_button).performClick()

    @Test
    fun bannerOffersTheNewerVersionAndInstallsItOnceAllowed() {
        newer.copyTo(File(updates, newer.name))
        val home = home().get()
        // Home checks the server when it starts and shows the banner with the newer version name.
        await { home.findViewById<View>(R.id.update_banner).visibility == View.VISIBLE }
        assertEquals("Доступна версия 1.0.2", home.bannerText())

        // Without the install permission, the tap shows a dialog whose positive button opens the
        // unknown-sources settings screen.
        tapUpdate(home)
        assertEquals("Нужно разрешение", shadowOf(dialog()).title)
        confirm()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        // Once allowed, the tap downloads the APK and opens a session. Failing that session leads
        // to the failure toast.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tapUpdate(home)
        await { home.bannerText() == "Установка…" }
        val session = installer.allSessions.single()
        shadowOf(installer).setSessionFails(session.sessionId)
        await { ShadowToast.getTextOfLatestToast()?.startsWith("Не удалось установить обновление") == true }
    }

    @Test
    fun failedUpdatesSayWhyAndGiveTheButtonBack() {
        // The build's own resources.ap_ is version 1, as this build: nothing newer.
        File("target/resources.ap_").copyTo(File(updates, "m16-1.0.1.apk"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val home = home().get()
        tapUpdate(home)
        // With nothing newer on the server, the tap toasts and the banner stays hidden.
        await { ShadowToast.getTextOfLatestToast() == "Новой версии на сервере нет" }
        assertEquals(View.GONE, home.findViewById<View>(R.id.update_banner).visibility)

        val apk = File(updates, newer.name)
        newer.copyTo(apk)
        // Hidden by hand so the wait below sees the refresh from menu item 1 show it again.
        home.findViewById<View>(R.id.update_banner).visibility = View.GONE
        shadowOf(home).clickMenuItem(1)
        await { home.findViewById<View>(R.id.update_banner).visibility == View.VISIBLE }
        // Changed after the version list was read, so the download fails its sha256 check and the
        // button is enabled again.
        apk.appendText("tampered")
        tapUpdate(home)
        await { ShadowToast.getTextOfLatestToast() == "Обновление не удалось: пакет повреждён при загрузке" }
        assertTrue(home.findViewById<View>(R.id.update_button).isEnabled)

        // A deleted file answers 404, whose status text reaches the toast. No installer session is
        // left.
        apk.delete()
        tapUpdate(home)
        await { ShadowToast.getTextOfLatestToast() == "Обновление не удалось: HTTP 404" }
        assertTrue(installer.allSessions.isEmpty())
    }

    @Test
    fun installResultOpensTheConfirmScreenOrFallsBackToANotification() {
        val receiver = InstallResultReceiver()
        fun result(status: Int) = Intent(InstallResultReceiver.ACTION).putExtra(PackageInstaller.EXTRA_STATUS, status)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // When the pending status carries a confirmation intent in EXTRA_INTENT, the receiver
        // starts it.
        receiver.onReceive(app, result(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Without that intent, it posts a notification with tag shell and id 1.
        receiver.onReceive(app, result(PackageInstaller.STATUS_PENDING_USER_ACTION))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Доступно обновление", notifications.getNotification("shell", 1).extras.getString("android.title"))

        // Success shows nothing, while a failure toasts with EXTRA_STATUS_MESSAGE appended.
        receiver.onReceive(app, result(PackageInstaller.STATUS_SUCCESS))
        assertNull(ShadowToast.getLatestToast())
        receiver.onReceive(app, result(PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "нет места"))
        assertEquals("Не удалось установить обновление: нет места", ShadowToast.getTextOfLatestToast())
    }

    /** Runs the job once as the scheduler does; true when it asked for a retry. */
    private fun runJob(): Boolean {
        // JobParameters is allocated through Unsafe without running any constructor, so all its
        // fields stay at default values.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val params = unsafe.javaClass.getMethod("allocateInstance", Class::class.java)
            .invoke(unsafe, JobParameters::class.java) as JobParameters
        val job = Robolectric.buildService(UpdateJob::class.java).create().get()
        // true from onStartJob means work continues in the background until jobFinished, which
        // await waits for.
        assertTrue(job.onStartJob(params))
        await { shadowOf(job).isJobFinished }
        return shadowOf(job).isRescheduleNeeded
    }

    @Test
    fun dailyJobInstallsQuietlyNotifiesOrRetries() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // No newer version: the job finishes without a retry and leaves no notification and no
        // session.
        assertFalse(runJob())
        assertTrue(notifications.allNotifications.isEmpty() && installer.allSessions.isEmpty())

        newer.copyTo(File(updates, newer.name))
        // A newer version without the install permission only produces a notification.
        assertFalse(runJob())
        assertEquals("Версия 1.0.2 — откройте, чтобы установить",
            notifications.getNotification("shell", 1).extras.getString("android.text"))

        // Activities of the earlier tests in this JVM still count as visible.
        App::class.java.getDeclaredField("visibleActivities").apply { isAccessible = true }.setInt(null, 0)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // With the permission and no visible activity, the job opens an installer session itself.
        assertFalse(runJob())
        assertEquals(1, installer.allSessions.size)

        stub.close()
        // An unreachable server makes the job ask for a reschedule.
        assertTrue(runJob())
    }

    @Test
    fun nativeAppWaitsForTheShellUpdate() {
        bundle("tool", 1, "type" to "native")
        // shell-1.apk matches this build's version code 1 and shell-2.apk is newer, so cleanup
        // keeps only shell-2.apk.
        val updatesDir = File(app.cacheDir, "updates").apply { mkdirs() }
        File(updatesDir, "shell-1.apk").writeText("installed")
        File(updatesDir, "shell-2.apk").writeText("not yet")
        val controller = home("m16app://install/tool")
        // Confirming a native app asks for the install permission and records tool as
        // pending_native, to be installed with a shell update.
        confirm()
        assertEquals("Нужно разрешение", shadowOf(dialog()).title)
        assertEquals("tool", app.getSharedPreferences("shell", 0).getString("pending_native", null))
        assertEquals(listOf("shell-2.apk"), updatesDir.list()!!.toList())

        // A pause and resume of Home leaves the pending mark in place.
        controller.pause().resume()
        assertEquals("tool", app.getSharedPreferences("shell", 0).getString("pending_native", null))
    }
}
