/*
 * Shows the remote app store inside a WebView and decides where each link the page opens should
 * go. App links go to HomeActivity, pages under /apps on the store's own host stay in the WebView,
 * and any other link is handed to an external activity. The page reads install state through the
 * M16Store bridge, and onResume asks the page to re-read it. If the main page fails to load, it is
 * replaced with an offline page that has a retry link.
 */
package ru.m16.app.catalog

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import org.json.JSONArray
import org.json.JSONObject

import ru.m16.app.BuildConfig
import ru.m16.app.core.Installed
import ru.m16.app.core.Registry

/**
 * Магазин web-приложений — сайт, загружаемый в WebView оболочки: ссылки на приложения
 * внутри не открываются, а уходят в HomeActivity, которая ведёт установку.
 */
class StoreActivity : AppCompatActivity() {

  /**
   * Created in onCreate and used afterwards by the back callback, onResume and onDestroy.
   */
  private lateinit var webView: WebView

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    title = "Магазин приложений"
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    webView = WebView(this)
    setContentView(webView)

    // Matched exactly against each link's host, so a subdomain of the store counts as external.
    val storeHost = Uri.parse(Links.storeUrl).host
    val settings = webView.settings
    settings.javaScriptEnabled = true
    // по этому UA страница узнаёт, что открыта в оболочке.
    settings.userAgentString = settings.userAgentString + " M16Shell/1"
    // состояние установки отдаём странице через нативный мост.
    webView.addJavascriptInterface(StoreBridge(), "M16Store")

    webView.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
      ): Boolean {
        val uri = request.url
        // ссылка на приложение — в каталог/установщик, а не внутрь WebView.
        if (Links.parse(uri) != null) {
          startActivity(Intent(Intent.ACTION_VIEW, uri, this@StoreActivity, HomeActivity::class.java))
          return true
        }
        // страницы /apps в домене магазина грузим внутри, остальное — во внешних приложениях.
        if (uri.host == storeHost && uri.path.orEmpty().startsWith("/apps")) return false
        // If no external activity can handle the link, the exception is swallowed and the
        // navigation is still cancelled.
        try {
          startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
        }
        return true
      }

      override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
      ) {
        // Failed sub-resources such as images are ignored; only a failed page load replaces the
        // content.
        if (!request.isForMainFrame) return
        view.loadDataWithBaseURL(Links.storeUrl, """
          <!doctype html><meta name="viewport" content="width=device-width,initial-scale=1">
          <body style="font-family:sans-serif;text-align:center;padding:25vh 24px 0;color:#4F46E5">
          <p>Магазин недоступен — проверьте интернет.</p>
          <p><a href="${Links.storeUrl}" style="color:#6366F1;font-size:18px">Повторить</a></p>
        """.trimIndent(), "text/html", "utf-8", null)
      }
    }
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        // Back steps through the WebView's history first and closes the screen only when there is
        // nothing to go back to.
        if (webView.canGoBack()) webView.goBack() else finish()
      }
    })
    webView.loadUrl(Links.storeUrl)
  }

  override fun onResume() {
    super.onResume()
    // перечитать состояние установки (поставили/удалили, пока сидели в фоне).
    webView.evaluateJavascript("window.onShellState && window.onShellState()", null)
  }

  override fun onSupportNavigateUp(): Boolean {
    finish()
    return true
  }

  override fun onDestroy() {
    // The WebView is destroyed before super.onDestroy().
    webView.destroy()
    super.onDestroy()
  }

  private inner class StoreBridge {
    /** Состояние установки для магазина. */
    @JavascriptInterface
    fun state(): String {
      val installed = JSONObject()
      // A native app reports version 0 and a web app reports its manifest version. Web apps are
      // added second, so on a shared id the web version wins, for example
      // {"shell":N,"installed":{"x":3},"bundled":[]}.
      Registry.native.forEach { if (Installed.isNativeInstalled(this@StoreActivity, it)) installed.put(it.id, 0) }
      Installed.webApps(this@StoreActivity).forEach { installed.put(it.id, it.version) }
      val bundled = JSONArray(Registry.native.map { it.id })
      return JSONObject()
        .put("shell", BuildConfig.VERSION_CODE)
        .put("installed", installed)
        .put("bundled", bundled)
        .toString()
    }
  }
}
