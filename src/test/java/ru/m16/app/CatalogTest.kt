package ru.m16.app

import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ShortcutManager
import android.content.res.AssetManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import ru.m16.app.catalog.HomeActivity
import ru.m16.app.catalog.StoreActivity
import ru.m16.app.core.Installed
import ru.m16.app.core.Slots
import ru.m16.app.notify.Notifier
import ru.m16.app.web.Bundles
import ru.m16.app.web.WebSlot0

class CatalogTest : ShellTest() {

    /**
     * Returns only the children the RecyclerView has laid out. The count therefore matches the app
     * count only while every row fits on screen, which holds for the one or two apps these tests
     * use.
     */
    private fun rows(home: HomeActivity): List<View> {
        val list = home.findViewById<RecyclerView>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun installLinkConfirmsDownloadsUnpacksAndListsTheApp() {
        bundle("notes", 1, "name" to "Заметки")
        // The install link in the launching intent makes Home ask for confirmation, and the dialog
        // title uses the manifest name.
        val home = home("m16app://install/notes").get()
        assertEquals("Установить «Заметки»?", shadowOf(dialog()).title)
        confirm()
        // The download and unpack run in the background, so the test waits until Home lists the
        // app.
        await { rows(home).size == 1 }
        // Version 1 unpacks into webapps/<id>/v<version>. index.html still holds the text that
        // bundle() wrote.
        assertEquals("<h1>notes v1</h1>", File(app.filesDir, "webapps/notes/v1/index.html").readText())
        assertEquals("Заметки", rows(home)[0].text(R.id.title))
        assertEquals("Открыть", rows(home)[0].text(R.id.action))
        // A finished install pins a shortcut whose id is the app id.
        assertEquals(listOf("notes"), app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.map { it.id })
    }

    @Test
    fun catalogLinkOpensACurrentAppAndUpdatesAnOlderOne() {
        install("notes", 1)
        val controller = home()
        // This catalog link names an app already installed at the catalog's version, so it opens
        // the app in web slot 0 instead of installing it again.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${stub.base}/apps/install/notes")))
        await { shadowOf(app).peekNextStartedActivity()?.component?.className == WebSlot0::class.java.name }

        // Publishing version 2 makes the installed v1 older. The same kind of link then updates it
        // with no confirmation step.
        bundle("notes", 2)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("m16app://install/notes")))
        await { Installed.web(app, "notes")?.version == 2 }
        // The previous version's folder is deleted once v2 is in place.
        assertFalse(File(app.filesDir, "webapps/notes/v1").exists())
    }

    @Test
    fun refusedInstallsEndInAToastWithNothingInstalled() {
        val controller = home()
        fun link(id: String) = controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("m16app://install/$id")))

        // An id the catalog does not list stops with a toast, before any dialog.
        link("ghost")
        await { ShadowToast.getTextOfLatestToast() == "В магазине нет приложения «ghost»" }

        bundle("broken")
        link("broken")
        dialog()
        // The file changes between reading the catalog and downloading. The served bundle then no
        // longer matches what the catalog described, and the install fails as damaged.
        File(apps, "broken/index.html").appendText("changed after the catalog was read")
        confirm()
        await { ShadowToast.getTextOfLatestToast() == "Не удалось установить: пакет повреждён при загрузке" }

        // A hand-written zip whose second entry climbs two folders up. The install must refuse it
        // and name that path in the toast.
        ZipOutputStream(File(apps, "escape.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write(JSONObject().put("id", "escape").put("version", 1).toString().toByteArray())
            zip.putNextEntry(ZipEntry("../../escaped.txt"))
            zip.write(1)
        }
        // Each remaining bundle breaks one rule: no manifest.json, no index.html, or a folder name
        // that differs from the manifest id.
        bundle("nomanifest").resolve("manifest.json").delete()
        bundle("noentry").resolve("index.html").delete()
        File(apps, "alias").mkdirs()
        // The alias folder receives the bundle written for "other", so its manifest id is "other"
        // while the catalog serves it as "alias".
        bundle("other").renameTo(File(apps, "alias"))
        // Each case is confirmed on its own and waits for its own reason in the toast.
        for ((id, reason) in listOf("escape" to "недопустимый путь в пакете: ../../escaped.txt",
            "nomanifest" to "в пакете нет manifest.json", "noentry" to "в пакете нет index.html",
            "alias" to "id пакета не совпадает с каталогом")) {
            link(id)
            confirm()
            await { ShadowToast.getTextOfLatestToast() == "Не удалось установить: $reason" }
        }
        // None of the refused installs is left registered, and the traversal entry left no
        // escaped.txt in webapps.
        assertTrue(Installed.webApps(app).isEmpty())
        assertFalse(File(app.filesDir, "webapps/escaped.txt").exists())
    }

    @Test
    fun homeListsByTitleOffersUpdatesAndShowsWhenTheCatalogIsDown() {
        // The titles differ in case. The expected order "apple", "Banana" shows that the sort
        // ignores case; a case-sensitive sort would put "Banana" first.
        install("banana", 1, "name" to "Banana")
        install("apple", 1, "name" to "apple")
        // The catalog now offers banana v2 over the installed v1, so its row shows the update
        // action.
        bundle("banana", 2, "name" to "Banana")
        val home = home().get()
        await { rows(home).size == 2 && rows(home)[1].text(R.id.action) == "Обновить" }
        assertEquals(listOf("apple", "Banana"), rows(home).map { it.text(R.id.title) })

        // After sorting, Banana is the second row. Its action updates the app in place and turns
        // back into the open action.
        rows(home)[1].findViewById<View>(R.id.action).performClick()
        await { Installed.web(app, "banana")?.version == 2 && rows(home)[1].text(R.id.action) == "Открыть" }

        // With the server closed, the refresh from menu item 1 fails and Home shows the status
        // view. The installed rows stay clickable.
        stub.close()
        shadowOf(home).clickMenuItem(1)
        await { home.findViewById<View>(R.id.status).visibility == View.VISIBLE }
        rows(home)[0].performClick()
        // A row tap launches the app and passes its id in the app_id extra.
        assertEquals("apple", shadowOf(app).nextStartedActivity.getStringExtra("app_id"))
    }

    @Test
    fun removeByLinkOrMenuWipesTheApp() {
        install("notes")
        // Gives notes private preferences, a web slot and a notification channel, so the removal
        // can be checked to clear each one.
        app.getSharedPreferences(Installed.webPrefsName("notes"), 0).edit().putString("k", "v").commit()
        Slots.acquire(app, "notes")
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        Notifier.post(app, "notes", 1, "Заметки", "Напоминание")
        val controller = home("m16app://remove/notes")
        assertEquals("Удалить «notes»?", shadowOf(dialog()).title)
        confirm()
        assertNull(Installed.web(app, "notes"))
        assertFalse(Installed.webDir(app, "notes").exists())
        assertTrue(app.getSharedPreferences(Installed.webPrefsName("notes"), 0).all.isEmpty())
        // Slot 0 was the one acquired for notes, and it has no owner now.
        assertNull(Slots.owner(app, 0))
        // The app's notification channel id is app.<id>.
        assertNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("app.notes"))

        // A second remove link for the same id only shows a toast.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("m16app://remove/notes")))
        assertEquals("Это приложение не установлено", ShadowToast.getTextOfLatestToast())

        install("todo")
        val home = controller.get()
        controller.resume()
        await { rows(home).size == 1 }
        // Opens the row's overflow popup and clicks an item through the shadow's listener. Item 1
        // pins a shortcut and item 2 asks for removal.
        fun menu(item: Int) {
            rows(home)[0].findViewById<View>(R.id.more).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
        }
        menu(1)
        assertEquals("todo", app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single().id)
        menu(2)
        confirm()
        assertNull(Installed.web(app, "todo"))
    }

    @Test
    fun storeLoadsTheCatalogPageAndHandsAppLinksToHome() {
        install("notes", 3)
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        // StoreActivity's content view is the WebView itself, and it opens on the catalog's /apps
        // page.
        val view = store.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val web = shadowOf(view)
        assertEquals("${stub.base}/apps", web.lastLoadedUrl)

        val client = web.webViewClient
        // Install links inside the catalog page are intercepted and handed to Home with the same
        // URL. Other catalog pages load in place.
        assertTrue(client.shouldOverrideUrlLoading(view, request("${stub.base}/apps/install/notes")))
        val sent = shadowOf(store).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, sent.component!!.className)
        assertEquals("${stub.base}/apps/install/notes", sent.dataString)
        assertFalse(client.shouldOverrideUrlLoading(view, request("${stub.base}/apps/top")))

        // state() of the M16Store JavaScript interface is called by reflection. Its installed
        // object maps app ids to versions, here notes to 3.
        val bridge = web.getJavascriptInterface("M16Store")
        val state = bridge.javaClass.getMethod("state").apply { isAccessible = true }.invoke(bridge)
        assertEquals(3, JSONObject(state as String).getJSONObject("installed").getInt("notes"))
    }

    @Test
    fun preinstalledBundlesAreInstalledOnce() {
        // Builds an archive whose assets/preinstalled/hello.zip entry holds a nested bundle zip.
        val bundled = tmp.newFile("bundled.zip")
        ZipOutputStream(bundled.outputStream()).use { apk ->
            apk.putNextEntry(ZipEntry("assets/preinstalled/hello.zip"))
            // The inner ZipOutputStream writes into the outer entry. finish rather than close
            // leaves the outer stream open for its own use block.
            ZipOutputStream(apk).let { zip ->
                zip.putNextEntry(ZipEntry("manifest.json"))
                zip.write(JSONObject().put("id", "hello").put("version", 1).toString().toByteArray())
                zip.putNextEntry(ZipEntry("index.html"))
                zip.finish()
            }
        }
        // AssetManager's constructor and addAssetPath are reached by reflection to read assets
        // from that archive. The wrapper context hands them to installBundled.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, bundled.path)
        val context = object : ContextWrapper(app) {
            override fun getAssets() = assets
        }
        Bundles.installBundled(context)
        val hello = Installed.web(app, "hello")!!
        // After the user uninstalls the preinstalled app, a second installBundled run must not
        // bring it back, so each bundled app is installed only the first time.
        Installed.uninstallWeb(app, hello)
        Bundles.installBundled(context)
        assertNull(Installed.web(app, "hello"))
    }
}
