/*
 * Builds the home screen that lists the native and web apps installed on the device. It also
 * offers install, update, open and remove actions, and a banner for a newer shell build. onResume
 * first redraws the list from local state and the last fetched catalog in `server`. It then
 * refreshes that catalog and the shell update check in the background and redraws again. Install
 * or remove links arriving in intents go through handleLink. Coroutines on the main scope share
 * the mutable fields `server`, `busy`, `latest`, `updating` and `remoteIcons`, and `onDestroy`
 * cancels the scope.
 */
package ru.m16.app.catalog

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.m16.app.R
import ru.m16.app.core.Icons
import ru.m16.app.core.Installed
import ru.m16.app.core.Perms
import ru.m16.app.core.Registry
import ru.m16.app.launch.LaunchActivity
import ru.m16.app.update.Updater
import ru.m16.app.web.Bundles

/** Главный экран: что установлено, плюс кнопка магазина и баннер обновления оболочки. */
class HomeActivity : AppCompatActivity() {

    /**
     * MainScope runs its coroutines on the main dispatcher, so launched blocks can touch views
     * directly. It is cancelled in onDestroy, so pending fetches stop with the activity.
     */
    private val scope = MainScope()
    private lateinit var status: TextView
    private lateinit var banner: LinearLayout
    private lateinit var bannerText: TextView
    private lateinit var bannerButton: MaterialButton
    private lateinit var empty: TextView
    private val adapter = Adapter()

    /** Свежий каталог — источник правды по веб-версиям и нативным сборкам. */
    private var server: List<CatalogEntry> = emptyList()
    /**
     * Newer shell build found by the last check. Null means none was found or the check threw.
     * renderBanner hides the banner when it is null, and updateShell reuses it instead of checking
     * again.
     */
    private var latest: Updater.Latest? = null
    /** Идёт загрузка обновления оболочки: перерисовка баннера её не трогает. */
    private var updating = false
    /**
     * Ids of web apps whose install or update is running. onAction ignores taps on them and the
     * adapter shows a disabled "installing" button. installWeb adds the id and removes it when its
     * coroutine ends, whether the install threw or not.
     */
    private val busy = HashSet<String>()
    /** Иконки удалённых веб-приложений (подгружаются асинхронно). */
    private val remoteIcons = HashMap<String, Bitmap>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        status = findViewById(R.id.status)
        banner = findViewById(R.id.update_banner)
        bannerText = findViewById(R.id.update_text)
        bannerButton = findViewById(R.id.update_button)
        empty = findViewById(R.id.empty)

        bannerButton.setOnClickListener { updateShell() }
        findViewById<View>(R.id.store_button).setOnClickListener {
            startActivity(Intent(this, StoreActivity::class.java))
        }

        val list = findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        askNotificationsOnce()
        handleLink(intent)
    }

    /** Ссылки приходят сюда, когда активность уже открыта. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so the activity keeps the same intent object whose link data
        // handleLink then clears.
        setIntent(intent)
        handleLink(intent)
    }

    override fun onResume() {
        super.onResume()
        Updater.cleanupInstalled(this)
        Updater.finishPendingNative(this)
        // The cached `server` list is used first so the screen fills at once; refresh later
        // rebuilds again with the fresh catalog.
        rebuild()   // показать актуальный список
        refresh()   // и сразу освежить каталог в фоне
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids 1 and 2; only id 1 is handled, id 2 is a disabled label.
        menu.add(0, 1, 0, "Обновить список")
        menu.add(0, 2, 0, "Версия 1.0.1").isEnabled = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 1) refresh()
        return super.onOptionsItemSelected(item)
    }

    /** Просим разрешение на уведомления один раз, при первом запуске (Android 13+). */
    private fun askNotificationsOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val p = getSharedPreferences("shell", MODE_PRIVATE)
        // The flag is written before asking, so the request happens at most once even if the user
        // dismisses it; the result callback does nothing.
        if (p.getBoolean("asked_notifications", false)) return
        p.edit().putBoolean("asked_notifications", true).apply()
        Perms.ensure(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS)) {}
    }

    /** Тянет свежий каталог, затем — обновления оболочки. */
    private fun refresh() {
        scope.launch {
            try {
                // On failure `server` keeps its previous value, so update markers reflect the last
                // successful fetch, or none before the first one.
                server = Catalog.fetch()
                status.visibility = View.GONE
            } catch (e: Exception) {
                Log.w("m16app", "каталог не получен", e)
                status.text = "Магазин недоступен — обновления приложений не проверены"
                status.visibility = View.VISIBLE
            }
            rebuild()

            // A failed update check counts as "no newer version" and hides the banner, unless an
            // update is running: its progress and disabled button stay.
            latest = try { Updater.fetchNewer() } catch (e: Exception) { null }
            // Both the catalog fetch and the update check run sequentially in this one coroutine,
            // so the banner is drawn only after the list rebuild.
            if (!updating) renderBanner()
        }
    }

    /** Пересобирает список «установлено»: нативные + веб. */
    private fun rebuild() {
        // With duplicate ids in the catalog, associateBy keeps the last entry.
        val byId = server.associateBy { it.id }
        val rows = ArrayList<Row>()

        // Нативные приложения, установленные на устройстве.
        for (app in Registry.native) {
            // Native rows always get OPEN and no catalog entry, so they never show an update.
            if (!Installed.isNativeInstalled(this, app)) continue
            rows += Row(app.id, app.title, app.description, native = true, installed = true,
                Action.OPEN, null)
        }

        // Веб-приложения, установленные на устройстве.
        for (m in Installed.webApps(this)) {
            val entry = byId[m.id]
            // Example: catalog version 5 against installed version 3 gives UPDATE. An equal
            // version, a missing entry, or an entry marked native gives OPEN.
            val hasUpdate = entry != null && !entry.isNative && entry.version > m.version
            rows += Row(m.id, m.name, m.description, native = false, installed = true,
                if (hasUpdate) Action.UPDATE else Action.OPEN, entry)
        }

        empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        // Case-insensitive title order; sortedBy is stable, so equal titles keep native-before-web
        // order.
        adapter.submit(rows.sortedBy { it.title.lowercase() })
    }

    // ── установка ──────────────────────────────────────────────────────────

    /** Обрабатывает ссылку установки или удаления из интента. */
    private fun handleLink(intent: Intent?) {
        // Intents without a link that Links.parse accepts are ignored.
        val link = Links.parse(intent?.data) ?: return
        // Ссылка одноразовая: снять данные, чтобы она не сработала снова.
        intent?.data = null
        if (link.install) installById(link.id) else removeById(link.id)
    }

    /** Удалить приложение по id после подтверждения. */
    private fun removeById(id: String) {
        val native = Registry.find(id)
        // An id found in the registry but not installed gives null. An id not in the registry is
        // looked up among installed web apps. Either miss ends in the toast below.
        val name = when {
            native != null && Installed.isNativeInstalled(this, native) -> native.title
            native == null -> Installed.web(this, id)?.name
            else -> null
        }
        if (name == null) {
            Toast.makeText(this, "Это приложение не установлено", Toast.LENGTH_SHORT).show()
            return
        }
        // The row exists only to feed the confirmation dialog; uninstall reads just its id, title
        // and native flag.
        uninstall(Row(id, name, "", native != null, true, Action.OPEN, null))
    }

    private fun installById(id: String) {
        val app = Registry.find(id)
        // Registry ids are resolved locally without fetching the catalog.
        if (app != null) {
            // Нативное: открыть, если уже установлено, иначе — подтвердить установку.
            if (Installed.isNativeInstalled(this, app)) LaunchActivity.open(this, id)
            else confirmInstall(app.title, app.description) { installNative(id) }
            return
        }
        scope.launch {
            // On a fetch failure the toast is shown and `server` stays unchanged.
            val apps = try { Catalog.fetch() } catch (e: Exception) {
                Toast.makeText(this@HomeActivity, "Магазин недоступен — проверьте интернет",
                    Toast.LENGTH_LONG).show()
                return@launch
            }
            // Stored so the next rebuild also sees this fresh catalog.
            server = apps
            val remote = apps.find { it.id == id }
            if (remote == null) {
                Toast.makeText(this@HomeActivity, "В магазине нет приложения «$id»",
                    Toast.LENGTH_LONG).show()
                return@launch
            }
            val installed = Installed.web(this@HomeActivity, id)
            // Example: remote 4 with installed 4 opens the app. Remote 5 with installed 4 updates
            // silently. Nothing installed asks for confirmation first.
            val upToDate = installed != null && remote.version <= installed.version
            if (upToDate) {
                // Уже стоит последняя версия — запускаем.
                LaunchActivity.open(this@HomeActivity, id)
            } else if (installed != null) {
                // Есть старая версия — обновляем без подтверждения.
                installWeb(remote, firstInstall = false)
            } else {
                confirmInstall(remote.name, remote.description) {
                    // A catalog entry marked native is marked pending and then installed through
                    // the shell update flow.
                    if (remote.isNative) {
                        // Нативное приложение приходит с обновлением оболочки.
                        Updater.setPendingNative(this@HomeActivity, id)
                        updateShell()
                    } else installWeb(remote, true)
                }
            }
        }
    }

    /** Подтверждение установки. */
    private fun confirmInstall(title: String, description: String, action: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle("Установить «$title»?")
            .setMessage(description.ifBlank { null })
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Установить") { _, _ -> action() }
            .show()
    }

    /** Устанавливает нативное приложение из реестра. */
    private fun installNative(id: String) {
        // If the id has left the registry, nothing is installed and no toast appears.
        val app = Registry.find(id) ?: return
        Installed.installNative(this, app)
        Toast.makeText(this, "«${app.title}» установлен — иконка в списке приложений",
            Toast.LENGTH_LONG).show()
        rebuild()
    }

    // ── действие строки ────────────────────────────────────────────────────

    private fun onAction(row: Row) {
        // Taps on a row whose install is running are dropped.
        if (row.id in busy) return
        val entry = row.entry
        // Rows built by rebuild with UPDATE always carry an entry; any other row opens the app.
        if (row.action == Action.UPDATE && entry != null) {
            // Обновление веб-приложения.
            installWeb(entry, firstInstall = false)
        } else {
            // Иначе — открыть.
            LaunchActivity.open(this, row.id)
        }
    }

    /**
     * Ставит или обновляет веб-приложение; при первой установке
     * предлагает закрепить ярлык.
     */
    private fun installWeb(entry: CatalogEntry, firstInstall: Boolean) {
        busy += entry.id
        // Redraws at once so the row's button turns into the disabled busy state before the
        // install starts.
        adapter.notifyDataSetChanged()
        scope.launch {
            try {
                Bundles.install(this@HomeActivity, entry)
                // The shortcut is offered only for a first install, and only if Bundles.install
                // returned without throwing.
                if (firstInstall) pinShortcut(entry.id)
            } catch (e: Exception) {
                Toast.makeText(this@HomeActivity, "Не удалось установить: ${e.message}",
                    Toast.LENGTH_LONG).show()
            }
            // Runs after both success and a caught failure, then rebuild picks up the new
            // installed version.
            busy -= entry.id
            rebuild()
        }
    }

    /** Закрепляет иконку приложения на лаунчере. */
    private fun pinShortcut(id: String) {
        // Launchers that cannot pin get a toast and no request.
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
            Toast.makeText(this, "Лаунчер не умеет добавлять ярлыки", Toast.LENGTH_SHORT).show()
            return
        }
        // The shortcut id is the app id, so pinning the same app again reuses that id.
        val shortcut = ShortcutInfoCompat.Builder(this, id)
            .setShortLabel(Icons.titleOf(this, id))
            .setIcon(IconCompat.createWithBitmap(Icons.forApp(this, id)))
            .setIntent(LaunchActivity.intent(this, id))
            .build()
        ShortcutManagerCompat.requestPinShortcut(this, shortcut, null)
    }

    private fun uninstall(row: Row) {
        AlertDialog.Builder(this)
            .setTitle("Удалить «${row.title}»?")
            .setMessage("Данные приложения будут стёрты.")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Удалить") { _, _ ->
                if (row.native) Registry.find(row.id)?.let { Installed.uninstallNative(this, it) }
                else Installed.web(this, row.id)?.let { Installed.uninstallWeb(this, it) }
                rebuild()
            }
            .show()
    }

    // ── баннер обновления оболочки ────────────────────────────────────────

    private fun renderBanner() {
        // Re-enables the button each time; it is called only when no update is running or after an
        // update failed.
        banner.visibility = if (latest == null) View.GONE else View.VISIBLE
        latest?.let { bannerText.text = "Доступна версия ${it.versionName}" }
        bannerButton.isEnabled = true
    }

    private fun updateShell() {
        if (!Updater.canInstall(this)) {
            AlertDialog.Builder(this)
                .setTitle("Нужно разрешение")
                .setMessage("Разрешите оболочке устанавливать приложения — один раз. " +
                    "Дальше новые приложения и обновления будут ставиться сами.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Открыть настройки") { _, _ ->
                    Updater.openInstallPermission(this)
                }
                .show()
            return
        }
        // The button is disabled and the banner shown before the coroutine starts, and `updating`
        // stops refresh from redrawing the banner meanwhile.
        bannerButton.isEnabled = false
        banner.visibility = View.VISIBLE
        updating = true
        scope.launch {
            try {
                // Uses the cached result when present; otherwise asks the server now, for example
                // after a link for a native app arrives before any check.
                val v = latest ?: Updater.fetchNewer()
                if (v == null) {
                    // With no newer build, the pending native id is reset so it is not waited for.
                    Updater.setPendingNative(this@HomeActivity, null)  // сброс ожидания «свежей» сборки
                    Toast.makeText(this@HomeActivity, "Новой версии на сервере нет",
                        Toast.LENGTH_SHORT).show()
                    renderBanner()
                    return@launch
                }
                // Progress goes through runOnUiThread, so the callback may be called from any
                // thread. Example: f = 0.375 shows "37%" since toInt truncates.
                val apk = Updater.download(this@HomeActivity, v) { f ->
                    runOnUiThread { bannerText.text = "Загрузка… ${(f * 100).toInt()}%" }
                }
                bannerText.text = "Установка…"
                // On success renderBanner is not called, so the banner keeps its disabled button
                // and the "installing" text.
                Updater.install(this@HomeActivity, apk)
            } catch (e: Exception) {
                Toast.makeText(this@HomeActivity, "Обновление не удалось: ${e.message}",
                    Toast.LENGTH_LONG).show()
                renderBanner()
            } finally {
                // Cleared on every path, so later refreshes may redraw the banner again.
                updating = false
            }
        }
    }

    // ── список ─────────────────────────────────────────────────────────────

    private enum class Action { OPEN, UPDATE }
    /**
     * One list row; `entry` is the catalog record used for updates, null for native rows.
     */
    private class Row(
        val id: String, val title: String, val description: String,
        val native: Boolean, val installed: Boolean,
        val action: Action, val entry: CatalogEntry?,
    )

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items = emptyList<Row>()

        /**
         * Replaces the whole list and redraws every row.
         */
        fun submit(rows: List<Row>) { items = rows; notifyDataSetChanged() }

        override fun getItemCount() = items.size

        /**
         * A plain holder: views are looked up again on every bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = items[position]
            val v = holder.itemView
            v.findViewById<TextView>(R.id.title).text = row.title
            val desc = v.findViewById<TextView>(R.id.description)
            desc.text = row.description
            desc.visibility = if (row.description.isBlank()) View.GONE else View.VISIBLE

            bindIcon(v.findViewById(R.id.icon), row)

            val action = v.findViewById<MaterialButton>(R.id.action)
            // Busy state is read at bind time, which is why installWeb calls notifyDataSetChanged
            // after changing `busy`.
            val busyNow = row.id in busy
            action.isEnabled = !busyNow
            action.text = when {
                busyNow -> "Установка…"
                row.action == Action.UPDATE -> "Обновить"
                else -> "Открыть"
            }
            // Listeners are reassigned on every bind because recycled views still hold the
            // previous row's handlers.
            action.setOnClickListener { onAction(row) }

            // Тап по всей строке — открыть установленное приложение.
            v.setOnClickListener { if (row.installed) LaunchActivity.open(this@HomeActivity, row.id) }

            // «⋮» — действия с приложением (закрепить на лаунчере / удалить).
            val more = v.findViewById<ImageButton>(R.id.more)
            // INVISIBLE rather than GONE keeps the row layout the same width either way.
            more.visibility = if (row.installed) View.VISIBLE else View.INVISIBLE
            more.setOnClickListener { anchor ->
                PopupMenu(this@HomeActivity, anchor).apply {
                    menu.add(0, 1, 0, "На рабочий стол")
                    menu.add(0, 2, 0, "Удалить")
                    setOnMenuItemClickListener { item ->
                        if (item.itemId == 1) pinShortcut(row.id) else uninstall(row)
                        true
                    }
                }.show()
            }
        }

        /**
         * Иконка строки — картинка из каталога для приложений, которых нет
         * на устройстве; иначе локальная иконка. Тег привязывает загрузку
         * к строке, чтобы прокрутка не подставила иконку не той строке.
         */
        private fun bindIcon(view: ImageView, row: Row) {
            // The tag is set before any early return, so a load started for an earlier row cannot
            // overwrite this one.
            view.tag = row.id
            val remoteIcon = row.entry?.icon.orEmpty()
            // Installed rows and registry apps always use the local icon; only other rows with a
            // catalog icon URL are loaded remotely.
            val installedLocally = row.installed || Registry.find(row.id) != null
            if (installedLocally || remoteIcon.isBlank()) {
                view.setImageBitmap(Icons.forApp(this@HomeActivity, row.id))
                return
            }
            // A bitmap already downloaded for this id is reused without a network call.
            remoteIcons[row.id]?.let { view.setImageBitmap(it); return }
            // Shows the shell drawable while the download runs.
            view.setImageResource(R.drawable.ic_shell)
            scope.launch {
                val bmp = withContext(Dispatchers.IO) {
                    try {
                        // The request runs on the IO dispatcher; any exception or an unsuccessful
                        // response yields null.
                        Http.client.newCall(Http.get(Http.absolute(remoteIcon))).execute()
                            .use { r ->
                                if (r.isSuccessful)
                                    // decodeStream can also return null for undecodable data, in
                                    // which case nothing is cached.
                                    BitmapFactory.decodeStream(r.body!!.byteStream())
                                else null
                            }
                    } catch (e: Exception) {
                        null
                    }
                }
                if (bmp != null) {
                    remoteIcons[row.id] = bmp
                    // The bitmap is cached regardless, but shown only if the view still belongs to
                    // this row.
                    if (view.tag == row.id) view.setImageBitmap(bmp)
                }
            }
        }
    }
}
