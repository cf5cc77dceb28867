/*
 * Hosts one installed web app per activity slot inside a WebView and rebuilds the view whenever
 * the bound app changes. onCreate, onNewIntent and onStart each work out an app id, preferring the
 * slot owner over the intent extra, and pass it to bind. bind loads the manifest, replaces any
 * earlier WebView and calls configure. configure ties the WebView to the manifest origin, which
 * gates the message bridge, the injected shim, navigation, camera, microphone and geolocation;
 * local apps are served from internal storage. File picking and camera capture each keep one
 * pending callback in a field, and the matching result handler clears it before answering.
 */
package ru.m16.app.web

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.ByteArrayOutputStream
import java.io.File

import org.json.JSONObject

import ru.m16.app.catalog.HomeActivity
import ru.m16.app.core.Icons
import ru.m16.app.core.Installed
import ru.m16.app.core.Perms
import ru.m16.app.core.Slots
import ru.m16.app.core.WebManifest

/**
 * Контейнер веб-приложения. Абстрактный: слот задаётся подклассом через [slot];
 * если у слота нет владельца, приложение берётся из экстра [EXTRA_APP_ID].
 */
abstract class WebAppActivity : AppCompatActivity() {

    /**
     * The only live view; bind and onDestroy both detach and destroy it before replacing or
     * dropping it.
     */
    private var webView: WebView? = null
    /**
     * Null until bind succeeds; onNewIntent and onStart compare against its id and version.
     */
    private var manifest: WebManifest? = null

    /**
     * At most one chooser callback is pending; onShowFileChooser answers the old one with null
     * before storing a new one.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The handler passes the parsed URIs, which are null on cancel, and then clears the pending
     * callback.
     */
    private val fileChooser = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data))
        fileCallback = null
    }

    // Снимок с камеры: файл и колбэк, который вызывается по завершению.
    private var photoFile: File? = null
    /**
     * A non-null value means a capture is in progress, and takePhoto then refuses a second one.
     */
    private var photoCallback: ((String?) -> Unit)? = null
    /**
     * Defaults to 1600 until takePhoto overwrites it with the caller's limit.
     */
    private var photoMaxSize = 1600
    /**
     * Both fields are copied and cleared before encoding, so a callback that starts another
     * capture finds the slot free. The temporary file is deleted whether or not encoding worked,
     * and the callback gets null on cancel or failure.
     */
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val file = photoFile
        val callback = photoCallback
        photoFile = null
        photoCallback = null
        val data = if (success && file != null) encodePhoto(file, photoMaxSize) else null
        file?.delete()
        callback?.invoke(data)
    }

    /** Номер слота этого экземпляра. */
    protected abstract val slot: Int

    companion object {
        /** Идентификатор приложения в интенте; владелец слота имеет приоритет. */
        const val EXTRA_APP_ID = "app_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back steps through WebView history first; with no history left the task goes to the
        // background instead of finishing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val wv = webView
                if (wv != null && wv.canGoBack()) wv.goBack() else moveTaskToBack(true)
            }
        })
        // With neither an owner nor an extra, bind receives null, shows a toast and closes the
        // task.
        bind(Slots.owner(this, slot) ?: intent.getStringExtra(EXTRA_APP_ID))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // The slot owner wins over the intent extra here too.
        val id = Slots.owner(this, slot) ?: intent.getStringExtra(EXTRA_APP_ID)
        // Rebinding only for a different id keeps the current page and its history when the same
        // app is opened again.
        if (id != null && id != manifest?.id) bind(id)
    }

    override fun onStart() {
        super.onStart()
        // Установленная версия сменилась — перезагружаем приложение.
        val m = manifest ?: return
        // A reload happens only when an installed copy exists and its version differs; for
        // example, a bound version 3 with version 4 now installed reloads from the start page.
        Installed.web(this, m.id).takeIf { it != null && it.version != m.version }?.let { bind(m.id) }
    }

    private fun bind(appId: String?) {
        val m = appId?.let { Installed.web(this, it) }
        // An unknown or uninstalled app sends the user to HomeActivity and removes this task.
        if (m == null) {
            Toast.makeText(this, "Приложение не установлено", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finishAndRemoveTask()
            return
        }
        manifest = m
        // Recents shows the bound app's own name and icon instead of the activity's.
        setTaskDescription(ActivityManager.TaskDescription(m.name, Icons.forApp(this, m.id)))

        // The old view is detached and destroyed before a new one is made, so only one WebView
        // exists at a time.
        webView?.let { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
        val wv = WebView(this).also { webView = it }
        setContentView(wv)
        configure(wv, m)
        wv.loadUrl(m.startPage)
    }

    private fun configure(wv: WebView, m: WebManifest) {
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            // Geolocation is enabled only when the manifest lists "geo"; the prompt handler checks
            // this again.
            setGeolocationEnabled(m.permissions.contains("geo"))
            // The suffix is appended after a space to the default user agent.
            if (m.userAgentSuffix.isNotBlank()) userAgentString = "$userAgentString ${m.userAgentSuffix}"
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)

        wv.setDownloadListener { url, userAgent, contentDisposition, mime, _ ->
            download(wv, url, userAgent, contentDisposition, mime)
        }

        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The bridge listens only to pages of the manifest origin and is registered only when
            // the feature is supported.
            WebViewCompat.addWebMessageListener(wv, "M16Native", setOf(m.origin), Bridge(this, m))
        }

        // Шим-библиотека отдаётся как есть и гейтится по origin на стороне WebView.
        val shim = assets.open("m16app.js").bufferedReader().use { it.readText() }
        // Decides whether WebView injects the shim before any page script or whether onPageStarted
        // does it as a fallback.
        val atStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        if (atStart) {
            WebViewCompat.addDocumentStartJavaScript(wv, shim, setOf(m.origin))
        }

        // Apps loaded from a URL get no loader; local apps have their installed files served under
        // the manifest host.
        val assetLoader = if (m.isUrl) null else WebViewAssetLoader.Builder()
            .setDomain(m.host)
            .addPathHandler("/", WebViewAssetLoader.InternalStoragePathHandler(this, Installed.webRoot(this, m)))
            .build()

        wv.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest,
            ): WebResourceResponse? {
                // Only requests to the manifest host are intercepted; returning null lets WebView
                // load everything else from the network.
                if (assetLoader != null && request.url.host == m.host)
                    return assetLoader.shouldInterceptRequest(request.url)
                return null
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Subframe navigations are never redirected.
                if (!request.isForMainFrame) return false
                // This is the link on the offline page, which reloads the start page.
                if (request.url.scheme == "m16app" && request.url.host == "retry") {
                    view.loadUrl(m.startPage); return true
                }
                // Scheme, host and port must all match, so a link that differs only in port leaves
                // for the external browser.
                if (sameOrigin(request.url, m)) return false
                openExternal(request.url)                 // посторонний origin — во внешний браузер
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // На случай если DOCUMENT_START_SCRIPT недоступен: внедряем шим на старте
                // документа нашего origin.
                if (!atStart && url != null && sameOrigin(Uri.parse(url), m))
                    // Runs only for pages of our origin, so foreign pages never receive the shim.
                    view.evaluateJavascript(shim, null)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failed main document swaps in the offline page; failed subresources are
                // ignored.
                if (request.isForMainFrame) showOffline(view, m)
            }
        }

        wv.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                if (!sameOrigin(request.origin, m)) { request.deny(); return }
                // Maps each resource to a capability name and keeps only those the manifest lists;
                // a request for video and audio with only "camera" listed keeps video capture
                // alone.
                val granted = request.resources.mapNotNull { res ->
                    val cap = when (res) {
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> "camera"
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> "microphone"
                        else -> null
                    }
                    cap?.takeIf { it in m.permissions }?.let { res to it }
                }
                if (granted.isEmpty()) { request.deny(); return }
                // The Android permissions for all kept capabilities are gathered and requested in
                // one call.
                val needed = granted.flatMap { (_, cap) -> Bridge.androidPermissions(cap).asList() }.toTypedArray()
                // On success only the kept resources are granted, not everything the page asked
                // for.
                Perms.ensure(this@WebAppActivity, needed) { ok ->
                    if (ok) request.grant(granted.map { (res, _) -> res }.toTypedArray()) else request.deny()
                }
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String, callback: GeolocationPermissions.Callback,
            ) {
                // The last argument false means the answer is not remembered, so the prompt runs
                // again next time.
                if ("geo" !in m.permissions || !sameOrigin(Uri.parse(origin), m)) {
                    callback.invoke(origin, false, false); return
                }
                Perms.ensure(this@WebAppActivity, Bridge.androidPermissions("geo")) { ok ->
                    callback.invoke(origin, ok, false)
                }
            }

            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                // WebView expects every chooser callback to be answered, so a stale one receives
                // null.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                // If no activity can handle the intent, the callback is cleared and false tells
                // WebView no chooser was shown.
                return try {
                    fileChooser.launch(params.createIntent()); true
                } catch (_: Exception) { fileCallback = null; false }
            }
        }
    }

    /**
     * Uri.getPort returns -1 when no port is written, so an explicit default port does not match
     * an origin written without one.
     */
    private fun sameOrigin(uri: Uri, m: WebManifest): Boolean {
        val o = Uri.parse(m.origin)
        return uri.scheme == o.scheme && uri.host == o.host && uri.port == o.port
    }

    private fun showOffline(view: WebView, m: WebManifest) {
        // The retry link uses the m16app scheme that shouldOverrideUrlLoading handles, and the app
        // name is HTML-escaped before insertion.
        view.loadDataWithBaseURL(null, """
            <!doctype html><meta name="viewport" content="width=device-width,initial-scale=1">
            <body style="font-family:sans-serif;text-align:center;padding:25vh 24px 0;color:#4F46E5">
            <h3>${TextUtils.htmlEncode(m.name)}</h3><p>Нет связи с сервером.</p>
            <p><a href="m16app://retry" style="color:#6366F1;font-size:18px">Повторить</a></p>
        """.trimIndent(), "text/html", "utf-8", null)
    }

    /** Загрузка файла: обычные URL — системным диспетчером загрузок, blob/data — через страницу. */
    private fun download(wv: WebView, url: String, userAgent: String?, disposition: String?, mime: String?) {
        // The name is guessed from the URL, the Content-Disposition header and the MIME type.
        val name = URLUtil.guessFileName(url, disposition, mime)
        // Blob and data URLs exist only inside the page, so a script fetches the data, reads it as
        // a data URL, keeps the part after the first comma and passes name, type and base64 data
        // to sys.file.save. JSONObject.quote turns each value into a JS string literal.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            // blob/data видны только внутри страницы: читаем через fetch и отдаём нативу.
            wv.evaluateJavascript(
                "(function(){fetch(${JSONObject.quote(url)}).then(function(r){return r.blob()})" +
                ".then(function(b){var fr=new FileReader();fr.onload=function(){var s=String(fr.result);" +
                "sys.file.save(${JSONObject.quote(name)}," +
                " b.type||${JSONObject.quote(mime ?: "application/octet-stream")}," +
                " s.slice(s.indexOf(',')+1))};fr.readAsDataURL(b)})" +
                ".catch(function(e){sys.toast('Не удалось сохранить файл')})})()",
                null,
            )
            return
        }
        try {
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(name).setMimeType(mime)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Copying the WebView cookies lets downloads that need the session succeed; with no
            // cookies the header is empty.
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url).orEmpty())
            request.addRequestHeader("User-Agent", userAgent ?: wv.settings.userAgentString)
            // From Android Q files go to the public Downloads folder; older versions use the app's
            // own external Downloads folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            } else {
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name)
            }
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Toast.makeText(this, "Скачивается: $name", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any failure to build or enqueue the request hands the URL to an external app.
            openExternal(Uri.parse(url))
        }
    }

    /** Сбрасываем куки на диск. */
    override fun onPause() {
        super.onPause()
        // Flushing on pause writes session cookies to disk even if the process is later killed.
        CookieManager.getInstance().flush()
    }

    /**
     * Without an app able to open the URI, only a toast is shown.
     */
    fun openExternal(uri: Uri) {
        try { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        catch (e: Exception) { Toast.makeText(this, "Нечем открыть ссылку", Toast.LENGTH_SHORT).show() }
    }

    /**
     * Снимок с камеры → JPEG не больше maxSize, base64 data-URL. Файл кладётся
     * в cacheDir/photos и отдаётся камере через FileProvider.
     */
    fun takePhoto(maxSize: Int, callback: (String?) -> Unit) {
        // A second caller during a capture gets null at once, and the first capture is left alone.
        if (photoCallback != null) { callback(null); return }
        val dir = File(cacheDir, "photos").apply { mkdirs() }
        val file = File(dir, "shot-${System.currentTimeMillis()}.jpg")
        photoFile = file
        photoMaxSize = maxSize
        photoCallback = callback
        try {
            // The authority must match the FileProvider declared for the package; the camera
            // writes the full-size image into the file.
            camera.launch(FileProvider.getUriForFile(
                this, "$packageName.fileprovider", file))
        } catch (e: Exception) {
            // A failed launch resets the state so later captures are not blocked.
            photoFile = null; photoCallback = null; callback(null)
        }
    }

    private fun encodePhoto(file: File, maxSize: Int): String? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, opts)
        // The bounds-only pass reads just the size; a width of zero or less means the file cannot
        // be decoded.
        if (opts.outWidth <= 0) return null
        var sample = 1
        // sample doubles while halving again still leaves the long side at least maxSize. For
        // 4000×3000 and 1600: 4000/2 = 2000 ≥ 1600 gives 2, 4000/4 = 1000 stops.
        while (opts.outWidth.coerceAtLeast(opts.outHeight) / (sample * 2) >= maxSize) sample *= 2
        val bitmap = BitmapFactory.decodeFile(file.path,
            BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        // Continuing the example, the 2000-pixel side gives scale 0.8 and a 1600×1200 result; a
        // scale of 1 or more applies no scaling, so images are never enlarged.
        val scale = maxSize.toFloat() / bitmap.width.coerceAtLeast(bitmap.height)
        val matrix = Matrix()
        if (scale < 1f) matrix.postScale(scale, scale)
        // Rotation is added after scaling; flips and other EXIF orientations are ignored.
        when (ExifInterface(file.path).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        // An identity matrix means no scale or rotation, so the decoded bitmap is reused.
        val out = if (matrix.isIdentity) bitmap else Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        val stream = ByteArrayOutputStream()
        out.compress(Bitmap.CompressFormat.JPEG, 85, stream)
        // NO_WRAP keeps the base64 on one line as a data URL needs.
        return "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }

    override fun onDestroy() {
        // Same teardown as in bind, done before the activity is destroyed.
        webView?.let { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
        webView = null
        super.onDestroy()
    }
}
