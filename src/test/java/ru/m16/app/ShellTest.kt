/*
 * Base class for the Robolectric tests. Before each test it creates fresh apps and updates
 * folders, serves them through a StubServer, and sets the stub's address as the m16.catalog and
 * m16.updates system properties. Helpers write catalog bundles, install them through Catalog and
 * Bundles, build HomeActivity with an optional link, and poll the main looper until coroutine
 * results land. Dialog helpers wait for the latest AlertDialog and press its positive button.
 */
package ru.m16.app

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AlertDialog
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import ru.m16.app.catalog.Catalog
import ru.m16.app.catalog.HomeActivity
import ru.m16.app.web.Bundles
import ru.m16.stub.StubServer

/** Base of the tests: the app started by Robolectric, with the stub server on temporary folders. */
@RunWith(RobolectricTestRunner::class)
abstract class ShellTest {
    @get:Rule
    val tmp = TemporaryFolder()
    lateinit var apps: File
    lateinit var updates: File
    lateinit var stub: StubServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStub() {
        apps = tmp.newFolder("apps")
        updates = tmp.newFolder("updates")
        stub = StubServer(apps, updates)
        // Points the catalog and update addresses at this test's own stub.
        System.setProperty("m16.catalog", stub.base)
        System.setProperty("m16.updates", stub.base)
        // Robolectric keeps this one across tests.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    }

    @After
    fun stopStub() = stub.close()

    /** A bundle folder in the stub's catalog: manifest.json from [fields] and an index.html. */
    fun bundle(id: String, version: Int = 1, vararg fields: Pair<String, Any>): File =
        File(apps, id).apply {
            mkdirs()
            // name defaults to the id. fields are put afterwards, so a ("name", "Заметки") pair
            // replaces it.
            val manifest = JSONObject().put("id", id).put("name", id).put("version", version)
            fields.forEach { (k, v) -> manifest.put(k, v) }
            File(this, "manifest.json").writeText(manifest.toString())
            // The page text carries id and version, e.g. <h1>notes v1</h1>, so tests can tell
            // which version was unpacked.
            File(this, "index.html").writeText("<h1>$id v$version</h1>")
        }

    /** Installs a bundle of the stub's catalog as Home does. */
    fun install(id: String, version: Int = 1, vararg fields: Pair<String, Any>) = runBlocking {
        bundle(id, version, *fields)
        // first throws NoSuchElementException when the catalog lacks the id, which is why the
        // bundle is written before fetching.
        Bundles.install(app, Catalog.fetch().first { it.id == id })
    }

    /** Runs the main looper until [done] holds: the coroutines' background work lands there. */
    fun await(done: () -> Boolean) {
        // Polls every 10 ms and fails with "timed out" after 10 seconds. done is checked after
        // idling, so anything posted to the main looper is already handled.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * setup creates, starts and resumes Home. With a link, Home starts from that view intent.
     */
    fun home(link: String? = null): ActivityController<HomeActivity> = Robolectric.buildActivity(
        HomeActivity::class.java, link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }).setup()

    /** The dialog shown last, once it is there. */
    fun dialog(): AlertDialog {
        // Waits because a dialog may be shown only after background work posts back to the main
        // thread.
        await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles once so the click's main-thread effects happen before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A main-frame GET with a user gesture, for calling shouldOverrideUrlLoading directly.
     */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
