/*
 * Runs a full-screen, always-on WebView kiosk that shows either a tenant display page or the
 * pairing page, chosen from the intent extras in onCreate. Load errors show a reconnect overlay
 * and schedule reloads of currentUrl with growing delays, while a separate timer reloads the page
 * every six hours. Pages reach the device through two JavaScript bridges. One speaks text through
 * TextToSpeech, and the other stores or clears tenant, path and token in the preferences
 * SetupActivity uses, then switches currentUrl and pairingMode on the main thread. Long remote
 * presses reload the page (center/enter) or reset pairing (back).
 */
package com.bellator.klinikdigitaltv

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class TvDisplayActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_TENANT_SLUG = "tenant_slug"
        const val EXTRA_DISPLAY_PATH = "display_path"
        const val BASE_URL = "https://clinic-tv.example"
        const val PAIRING_PATH = "/pasang-tv"
        /**
         * Hold times for remote long-presses. RELOAD_INTERVAL_MS is 6 × 60 × 60 × 1000 =
         * 21,600,000 ms, which is six hours.
         */
        const val LONG_PRESS_RESET_MS = 3000L
        const val LONG_PRESS_RELOAD_MS = 2000L
        const val RELOAD_INTERVAL_MS = 6 * 60 * 60 * 1000L
    }

    private lateinit var webView: WebView
    private lateinit var overlayReconnecting: View
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Key-down timestamps. Zero means the key was released, which makes the pending long-press
     * check do nothing.
     */
    private var backPressStartedAt = 0L
    private var centerPressStartedAt = 0L
    /**
     * Consecutive failed loads since the last clean page. It sets the retry delay and is reset in
     * onPageFinished.
     */
    private var retryAttempt = 0
    // true → pemuatan terakhir gagal; halaman error-nya bukan tanda tersambung.
    private var loadFailed = false
    /**
     * The URL the retry loop loads. The bridges replace it when pairing changes but do not load it
     * themselves.
     */
    private var currentUrl = ""
    private var tts: TextToSpeech? = null
    // true → URL diarahkan ke pairing screen (/pasang-tv), bukan TV display.
    private var pairingMode = false

    /**
     * The token is URL-encoded into the query only when present. For example, slug "klinik-a",
     * path "tv" and no token give BASE_URL/tenant/klinik-a/tv.
     */
    private fun tvUrl(slug: String, displayPath: String, token: String?): String =
        "$BASE_URL/tenant/$slug/$displayPath" +
            if (token.isNullOrBlank()) "" else "?tv_device=${Uri.encode(token)}"

    // Auto-reload halaman tiap 6 jam.
    private val reloadRunnable = object : Runnable {
        override fun run() {
            webView.reload()
            // Reloads whatever page the WebView currently shows, not currentUrl. It then
            // reschedules itself, so the single post in onCreate keeps it running until onDestroy
            // removes all handler callbacks.
            mainHandler.postDelayed(this, RELOAD_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_display)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUi()

        val slug = intent.getStringExtra(EXTRA_TENANT_SLUG)
        val displayPath = intent.getStringExtra(EXTRA_DISPLAY_PATH)

        // Missing or blank extras, as when SetupActivity starts this with no stored slug, select
        // the pairing page.
        if (slug.isNullOrBlank() || displayPath.isNullOrBlank()) {
            pairingMode = true
            currentUrl = "$BASE_URL$PAIRING_PATH"
        } else {
            // The token saved by an earlier pairing callback. SetupActivity's manual save removes
            // it.
            val savedToken = getSharedPreferences(SetupActivity.PREFS_NAME, MODE_PRIVATE)
                .getString(SetupActivity.KEY_DEVICE_TOKEN, null)
            currentUrl = tvUrl(slug, displayPath, savedToken)
        }

        webView = findViewById(R.id.webView)
        overlayReconnecting = findViewById(R.id.overlayReconnecting)

        initTts()
        setupWebView()
        webView.loadUrl(currentUrl)
        mainHandler.postDelayed(reloadRunnable, RELOAD_INTERVAL_MS)
    }

    private fun initTts() {
        // The listener runs asynchronously after construction. Rate, pitch and the Indonesian
        // locale are applied only on SUCCESS, and an unavailable locale is only logged, not
        // treated as a failure.
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.setSpeechRate(0.85f)
                tts?.setPitch(1.0f)
                val result = tts?.setLanguage(Locale("id", "ID"))
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.w("TvDisplayActivity", "TTS: bahasa id-ID tidak tersedia di device ini")
                }
            } else {
                Log.w("TvDisplayActivity", "TTS: engine gagal diinisialisasi (status=$status)")
            }
        }
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Lets pages play audio and video without a user gesture, which an unattended display
            // never receives.
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        // window.AndroidTts: TTS untuk halaman web.
        webView.addJavascriptInterface(TtsBridge(), "AndroidTts")
        // window.AndroidTv: bridge pairing (paired / unpaired).
        webView.addJavascriptInterface(TvBridge(), "AndroidTv")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // A failed load still finishes with the WebView's error page. Returning here keeps
                // the overlay up and the retry count growing until a retry loads cleanly.
                if (loadFailed) return
                retryAttempt = 0
                overlayReconnecting.visibility = View.GONE
            }

            // Each reported load failure shows the overlay and schedules exactly one retry.
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                loadFailed = true
                overlayReconnecting.visibility = View.VISIBLE
                scheduleRetry()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val target = url ?: return false
                // Returning true cancels the navigation, so links outside the base origin are
                // dropped rather than opened. A null URL is left to the WebView.
                return !isBaseOrigin(target)
            }
        }
    }

    /**
     * Compares scheme, host and port. Uri.getPort gives -1 when no port is written, so a URL with
     * an explicit :443 does not match a base without one.
     */
    private fun isBaseOrigin(url: String): Boolean {
        val base = Uri.parse(BASE_URL)
        val target = Uri.parse(url)
        return target.scheme.equals(base.scheme, ignoreCase = true) &&
            target.host.equals(base.host, ignoreCase = true) &&
            target.port == base.port
    }

    private fun scheduleRetry() {
        retryAttempt += 1
        // Linear backoff capped at 30 s: attempts 1, 2 and 3 wait 5, 10 and 15 s, and attempt 6
        // onward waits 30 s.
        val delay = minOf(5000L * retryAttempt, 30000L)
        mainHandler.postDelayed({
            if (currentUrl.isNotBlank()) {
                // Cleared just before the load so that the next onPageFinished can count as
                // success.
                loadFailed = false
                webView.loadUrl(currentUrl)
            }
        }, delay)
    }

    private fun hideSystemUi() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
            )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive flags can be lost while focus is elsewhere, so they are reapplied whenever
        // focus returns.
        if (hasFocus) hideSystemUi()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the initial down event arms the check. The posted runnable resets only if onKeyUp
        // has not zeroed the timestamp and the full hold time has passed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.repeatCount == 0) {
            backPressStartedAt = System.currentTimeMillis()
            mainHandler.postDelayed({
                if (backPressStartedAt != 0L &&
                    System.currentTimeMillis() - backPressStartedAt >= LONG_PRESS_RESET_MS
                ) {
                    resetToSetup()
                }
            }, LONG_PRESS_RESET_MS)
            return true
        }
        // The same hold detection applies to center and enter, which reload the current page after
        // 2 s.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) &&
            event?.repeatCount == 0
        ) {
            centerPressStartedAt = System.currentTimeMillis()
            mainHandler.postDelayed({
                if (centerPressStartedAt != 0L &&
                    System.currentTimeMillis() - centerPressStartedAt >= LONG_PRESS_RELOAD_MS
                ) {
                    Toast.makeText(this, "Memuat ulang layar...", Toast.LENGTH_SHORT).show()
                    webView.reload()
                }
            }, LONG_PRESS_RELOAD_MS)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Consuming Back's key-up stops the default back handling, so a short press does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backPressStartedAt = 0L
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            centerPressStartedAt = 0L
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Removes only the three pairing keys from the preferences file SetupActivity writes.
     */
    private fun clearPrefs() {
        getSharedPreferences(SetupActivity.PREFS_NAME, MODE_PRIVATE).edit()
            .remove(SetupActivity.KEY_TENANT_SLUG)
            .remove(SetupActivity.KEY_DISPLAY_PATH)
            .remove(SetupActivity.KEY_DEVICE_TOKEN)
            .apply()
    }

    private fun resetToSetup() {
        // Layar pairing (belum pair): buka setup manual.
        if (pairingMode) {
            startActivity(
                Intent(this, SetupActivity::class.java)
                    .putExtra(SetupActivity.EXTRA_MANUAL, true)
            )
            finish()
            return
        }
        // Layar display (paired): hapus pairing lokal + storage web,
        // lalu mulai ulang activity ke pairing screen.
        clearPrefs()
        // The restart waits for the script's callback, so the page's stored device entry is
        // removed before this WebView is torn down. The new instance gets no extras and opens the
        // pairing page.
        webView.evaluateJavascript("try{localStorage.removeItem('kd_tv_device')}catch(e){}") {
            startActivity(Intent(this, TvDisplayActivity::class.java))
            finish()
        }
    }

    override fun onDestroy() {
        // Passing null removes every pending retry, reload and long-press runnable, so none of
        // them touches the destroyed WebView.
        mainHandler.removeCallbacksAndMessages(null)
        tts?.stop()
        tts?.shutdown()
        super.onDestroy()
    }

    // Bridge JS → Android TTS (window.AndroidTts.speak).
    private inner class TtsBridge {
        @JavascriptInterface
        fun speak(text: String) {
            // QUEUE_FLUSH drops any utterance still playing, so only the latest call is spoken.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "queue-call")
        }
    }

    // Bridge JS → Android (window.AndroidTv.paired): simpan tenant/path/token
    // lalu set URL display.
    inner class TvBridge {
        /**
         * Runs on a WebView background thread. It validates input and writes preferences there,
         * but posts field changes to the main thread, where the rest of the code reads them.
         */
        @JavascriptInterface
        fun paired(slug: String, path: String, token: String) {
            // Rejects slugs that fail the setup pattern, blank paths and tokens shorter than 32
            // characters, and stores nothing in that case. Accepted paths lose outer slashes, so
            // "/lab/tv/" is stored as "lab/tv".
            if (!SetupActivity.SLUG_REGEX.matches(slug) ||
                path.isBlank() || token.length < 32
            ) return
            getSharedPreferences(SetupActivity.PREFS_NAME, MODE_PRIVATE).edit()
                .putString(SetupActivity.KEY_TENANT_SLUG, slug)
                .putString(SetupActivity.KEY_DISPLAY_PATH, path.trim('/'))
                .putString(SetupActivity.KEY_DEVICE_TOKEN, token)
                .apply()
            // The page is not reloaded here. The new URL is used by the next retry, and the next
            // launch rebuilds it from the saved preferences.
            mainHandler.post {
                pairingMode = false
                currentUrl = tvUrl(slug, path.trim('/'), token)
            }
        }

        // Bridge JS → Android (window.AndroidTv.unpaired): hapus pairing lokal
        // dan arahkan URL kembali ke /pasang-tv.
        @JavascriptInterface
        fun unpaired() {
            // Clears the stored pairing, so the next launch has no slug and reaches the pairing
            // page via SetupActivity.
            clearPrefs()
            mainHandler.post {
                pairingMode = true
                currentUrl = "$BASE_URL$PAIRING_PATH"
            }
        }
    }
}
