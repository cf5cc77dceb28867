/*
 * Exercises, under Robolectric, how mini-apps run in the shell's web slots: the launch path
 * through LaunchActivity, slot assignment and eviction, serving and reloading pages, the offline
 * page, the JavaScript bridge, page permissions and downloads. Each test calls install for the
 * apps it needs, then reaches a running slot through open and its WebView through web(). Bridge
 * calls skip the page entirely: call builds the JSON message by hand and collects answers through
 * the Replies proxy.
 */
package ru.m16.app

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewOutcomeReceiver
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import ru.m16.app.catalog.HomeActivity
import ru.m16.app.core.Installed
import ru.m16.app.core.Slots
import ru.m16.app.launch.LaunchActivity
import ru.m16.app.web.Bridge
import ru.m16.app.web.WebAppActivity
import ru.m16.app.web.WebSlot1

class WebAppTest : ShellTest() {

    /** Opens the app as a link does: LaunchActivity, then the slot activity it starts. */
    @Suppress("UNCHECKED_CAST")
    private fun open(id: String): ActivityController<WebAppActivity> {
        // The slot class is read from the intent LaunchActivity started, so the test follows
        // whichever slot activity it chose instead of naming one; LaunchActivity itself must
        // already be finishing, as it only routes.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java,
            Intent(Intent.ACTION_VIEW, LaunchActivity.uri(id))).create().get()
        assertTrue(launch.isFinishing)
        val slot = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(slot.component!!.className) as Class<WebAppActivity>, slot)
            .setup()
    }

    /**
     * Assumes the WebView is the content view's first child; the cast throws if anything else
     * comes first.
     */
    private fun WebAppActivity.web() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    /**
     * Plays the page's end of the channel: string replies are parsed as JSON and kept in order,
     * while binary messages and script execution are dropped.
     */
    private class Replies : JavaScriptReplyProxy() {
        val got = ArrayList<JSONObject>()
        override fun postMessage(message: String) { got += JSONObject(message) }
        override fun postMessage(arrayBuffer: ByteArray) = Unit
        override fun executeJavaScript(script: String,
            callback: WebViewOutcomeReceiver<String, androidx.webkit.JavaScriptExecutionException>?) = Unit
    }

    private fun call(activity: WebAppActivity, appId: String, method: String, vararg args: Any): JSONObject {
        val replies = Replies()
        val message = JSONObject().put("id", 9).put("method", method).put("args", JSONArray(args)).toString()
        Bridge(activity, Installed.web(app, appId)!!).onPostMessage(activity.web(), WebMessageCompat(message),
            Uri.parse("https://$appId.m16app.test"), true, replies)
        // A photo answers once the camera is done: no answer yet.
        return replies.got.singleOrNull()?.also { assertEquals(9, it.getInt("id")) } ?: JSONObject()
    }

    @Test
    fun openedAppIsServedFromItsSlotWithTheShim() {
        install("notes")
        install("todo")
        val controller = open("notes")
        val activity = controller.get()
        val web = activity.web()
        // The app id becomes the subdomain of m16app.test, and index.html is the entry page.
        assertEquals("https://notes.m16app.test/index.html", shadowOf(web).lastLoadedUrl)
        // The slot's owner wins over another app's id in a new intent.
        controller.newIntent(Intent().putExtra(WebAppActivity.EXTRA_APP_ID, "todo"))
        // The slot keeps the same WebView and does not reload for the other id.
        assertTrue(web === activity.web())
        val client = shadowOf(web).webViewClient
        val page = client.shouldInterceptRequest(web, request("https://notes.m16app.test/index.html"))
        // The served body carries the installed version, as the v2 check in
        // urlAppsMissingAppsAndNewerVersions also shows.
        assertEquals("<h1>notes v1</h1>", page!!.data.reader().readText())
        client.onPageStarted(web, "https://notes.m16app.test/index.html", null)
        // Starting a page injects the shim script, which mentions M16Native.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("M16Native"))
    }

    @Test
    fun slotsKeepTheirAppAndGiveUpTheLeastRecentlyOpened() {
        val ids = (1..8).map { "app$it" }
        // The 2 ms sleep gives each acquire a distinct time, so the recency order is app1 oldest
        // through app8 newest, filling slots 0 to 7.
        ids.forEach { Slots.acquire(app, it); Thread.sleep(2) }
        // Worked case: app1 gets its own slot 0 back and becomes the newest. app9 then evicts
        // app2, now the oldest, from slot 1. app8 still keeps slot 7.
        assertEquals(0, Slots.acquire(app, "app1"))
        assertEquals(1, Slots.acquire(app, "app9"))
        assertEquals("app9", Slots.owner(app, 1))
        assertEquals(7, Slots.acquire(app, "app8"))
    }

    @Test
    fun urlAppsMissingAppsAndNewerVersions() {
        install("site", 1, "type" to "url", "start_url" to "https://example.org/app/")
        val site = open("site").get().web()
        assertEquals("https://example.org/app/", shadowOf(site).lastLoadedUrl)
        // A url-type app loads its start_url directly, and a null from interception leaves
        // fetching to the WebView.
        assertNull(shadowOf(site).webViewClient.shouldInterceptRequest(site, request("https://example.org/app/")))

        // Starting a slot with an id that is not installed shows a toast, sends the user to
        // HomeActivity and finishes.
        val missing = Robolectric.buildActivity(WebSlot1::class.java,
            Intent().putExtra(WebAppActivity.EXTRA_APP_ID, "ghost")).setup().get()
        assertEquals("Приложение не установлено", ShadowToast.getTextOfLatestToast())
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(missing.isFinishing)

        install("notes", 1)
        val controller = open("notes")
        val before = controller.get().web()
        install("notes", 2)
        // A newer version installed while the activity is stopped makes the restart build a new
        // WebView.
        controller.stop().restart().start()
        assertFalse(before === controller.get().web())
        // Even when handed the old WebView, the new client serves v2.
        assertEquals("<h1>notes v2</h1>", shadowOf(controller.get().web()).webViewClient
            .shouldInterceptRequest(before, request("https://notes.m16app.test/index.html"))!!.data.reader().readText())
    }

    @Test
    fun foreignLinksGoOutsideAndTheOfflinePageRetries() {
        install("notes")
        val web = open("notes").get().web()
        val client = shadowOf(web).webViewClient
        // Links on the app's own host stay in the WebView (false), while a foreign host is handed
        // to an ACTION_VIEW intent (true).
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://notes.m16app.test/two.html")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/x")))
        val outside = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://other.example/x", outside.action to outside.dataString)

        client.onReceivedError(web, request("https://notes.m16app.test/index.html"), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        })
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("m16app://retry"))
        // Loading about:blank first proves that the retry itself reloads the failed URL and does
        // not leave a stale value behind.
        web.loadUrl("about:blank")
        assertTrue(client.shouldOverrideUrlLoading(web, request("m16app://retry")))
        assertEquals("https://notes.m16app.test/index.html", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun bridgeCallsActForTheCallingAppAlone() {
        install("notes")
        install("todo")
        val activity = open("notes").get()
        assertTrue(call(activity, "notes", "storage.set", "k", "v").getBoolean("result"))
        assertEquals("v", call(activity, "notes", "storage.get", "k").getString("result"))
        assertTrue(call(activity, "todo", "storage.get", "k").isNull("result"))

        call(activity, "notes", "toast", "Привет")
        assertEquals("Привет", ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Arguments are the notification id, title and text. The notification is tagged with the
        // app id, so another app's id 3 cannot collide with it.
        assertTrue(call(activity, "notes", "notify", 3, "Заметки", "Пора").getBoolean("result"))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Пора", notifications.getNotification("notes", 3).extras.getString("android.text"))
        call(activity, "notes", "cancel", 3)
        assertTrue(notifications.allNotifications.isEmpty())

        call(activity, "notes", "open", "https://other.example/")
        assertEquals("https://other.example/", shadowOf(app).nextStartedActivity.dataString)

        // notes declares no camera permission in its manifest, so the call is refused with an
        // error rather than an exception.
        assertEquals("нет разрешения camera в паспорте", call(activity, "notes", "camera.photo").getString("error"))
        // An unknown method name gives an error reply that starts with the unknown-call text.
        assertTrue(call(activity, "notes", "fs.read", "/etc/passwd").getString("error").startsWith("неизвестный вызов"))
    }

    @Test
    fun cameraPhotoAndPagePermissionsFollowTheManifest() {
        install("cam", 1, "permissions" to JSONArray(listOf("camera", "geo")))
        install("plain")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val cam = open("cam").get()
        call(cam, "cam", "camera.photo", 800)
        // camera.photo starts an image capture for result whose output URI comes from the app's
        // FileProvider, and it gives no reply until that result arrives.
        val shot = shadowOf(cam).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        assertEquals("ru.m16.app.fileprovider", shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)

        class Request(val origin: String) : PermissionRequest() {
            var answer: List<String>? = null
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answer = resources.toList() }
            override fun deny() { answer = emptyList() }
        }
        val granted = Request("https://cam.m16app.test")
        shadowOf(cam.web()).webChromeClient.onPermissionRequest(granted)
        // The page asks for video and audio, but only video is granted. The manifest lists camera
        // and not audio, so the OS-level RECORD_AUDIO grant does not help.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted.answer)
        var geo: Boolean? = null
        shadowOf(cam.web()).webChromeClient.onGeolocationPermissionsShowPrompt("https://cam.m16app.test",
            GeolocationPermissions.Callback { _, allow, _ -> geo = allow })
        assertEquals(true, geo)

        val plain = open("plain").get().web()
        val denied = Request("https://plain.m16app.test")
        shadowOf(plain).webChromeClient.onPermissionRequest(denied)
        // Without manifest permissions the request is denied outright, which the fake records as
        // an empty list.
        assertEquals(emptyList<String>(), denied.answer)
        shadowOf(plain).webChromeClient.onGeolocationPermissionsShowPrompt("https://plain.m16app.test",
            GeolocationPermissions.Callback { _, allow, _ -> geo = allow })
        assertEquals(false, geo)
    }

    @Test
    fun downloadsGoThroughDownloadManagerOrThePage() {
        install("notes")
        val activity = open("notes").get()
        val web = activity.web()
        val listener = shadowOf(web).downloadListener
        listener.onDownloadStart("https://notes.m16app.test/report.pdf", "UA", null, "application/pdf", 10)
        // An https download becomes one DownloadManager request, and the toast names the URL's
        // last path segment.
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
        assertEquals("Скачивается: report.pdf", ShadowToast.getTextOfLatestToast())

        listener.onDownloadStart("blob:https://notes.m16app.test/1", "UA", null, "text/plain", 2)
        // A blob: URL is handed back to the page through injected script calling sys.file.save.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("sys.file.save("))

        val resolver = shadowOf(activity.contentResolver)
        val saved = ByteArrayOutputStream()
        // Registering a stream for the Downloads URI with id 1 captures what file.save writes. Its
        // arguments are name, MIME type and base64 content, and it answers with the name.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved)
        assertEquals("note.txt", call(activity, "notes", "file.save", "note.txt", "text/plain", "aGk=").getString("result"))
        assertArrayEquals("hi".toByteArray(), saved.toByteArray())
    }
}
