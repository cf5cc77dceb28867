/*
 * Checks what App.onCreate leaves behind and the HostApi handed to mini-apps. The first test finds
 * ShellHostApi in Host.api, the shell notification channel, a pending job with id 1001 and an
 * empty Home, and sees that only the first Home start asks for the notification permission. The
 * second test shows prefs, data folders and notifications kept apart by mini-app id. It also shows
 * ensurePermission refusing a permission the app's passport does not list, even when Android has
 * granted it.
 */
package ru.m16.app

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.m16.app.notify.Notifier
import ru.m16.sdk.Host

class StartTest : ShellTest() {

    @Test
    fun startSetsUpTheShellAndHomeShowsTheEmptyText() {
        assertTrue(Host.api is ShellHostApi)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(Notifier.CHANNEL_SHELL))
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(1001))

        val home = home().get()
        await { home.findViewById<View>(R.id.empty).visibility == View.VISIBLE }
        assertEquals(View.GONE, home.findViewById<View>(R.id.status).visibility)
        // The notification permission is asked on the first start only.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
            shadowOf(home).nextStartedActivityForResult.intent.action)
        // A second Home start launches no permission request.
        assertNull(shadowOf(home().get()).nextStartedActivityForResult)
    }

    @Test
    fun hostApiKeepsEachMiniAppApart() {
        val api = Host.api
        api.prefs("alpha").edit().putString("k", "a").commit()
        assertNull(api.prefs("beta").getString("k", null))
        assertTrue(api.dataDir("alpha").isDirectory)
        assertNotEquals(api.dataDir("alpha"), api.dataDir("beta"))

        // Android would allow the camera, but no passport lists it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        var granted: Boolean? = null
        // The callback has run before ensurePermission returns, since granted is read right after.
        api.ensurePermission(home().get(), "alpha", Manifest.permission.CAMERA) { granted = it }
        assertEquals(false, granted)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        api.notify("alpha", 7, "Напоминание", "Пора")
        // The notification is posted with the app id as tag and 7 as id.
        assertEquals("Пора", notifications.getNotification("alpha", 7).extras.getString("android.text"))
        api.cancelNotification("alpha", 7)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
