/*
 * Drives `TvDisplayActivity` through its JavaScript bridges, remote key holds, load failures and
 * window flags. The page reaches the activity through two bridges: `AndroidTv` for `paired` and
 * `unpaired`, and `AndroidTts` for speech; the tests call them by reflection, as page script
 * would. Retries and periodic reloads are queued on the main looper, and the tests run them only
 * by advancing the looper's clock. Stored pairing data lives in the same preferences file as in
 * `SetupActivityTest`, and a retry decides what to load from it.
 */
package com.bellator.klinikdigitaltv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

/**
 * This covers the deprecated `systemUiVisibility` flags and the `Locale` constructor.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class TvDisplayActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(SetupActivity.PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Thirty-two characters is the token length the bridge accepts; the five-character "short"
     * token is rejected.
     */
    private val token = "t".repeat(32)
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * Null extras make the activity open the pairing page.
     */
    private fun display(slug: String? = null, path: String? = null): Activity = launch(
        Intent(context, TvDisplayActivity::class.java)
            .putExtra(TvDisplayActivity.EXTRA_TENANT_SLUG, slug)
            .putExtra(TvDisplayActivity.EXTRA_DISPLAY_PATH, path)
    )

    // Calls a bridge method the way the page's JavaScript reaches it.
    private fun callBridge(activity: Activity, name: String, method: String, vararg args: String) {
        // The method is looked up with one `String` parameter per argument, so the arity must
        // match the bridge method exactly.
        val bridge = web(activity).getJavascriptInterface(name)
        bridge.javaClass.getMethod(method, *args.map { String::class.java }.toTypedArray())
            .apply { isAccessible = true }.invoke(bridge, *args)
        // Runs any work the bridge method posted to the main thread before the test checks the
        // result.
        looper.idle()
    }

    // As a WebView does: the error, then "finished" for its error page.
    private fun failLoad(activity: Activity) = web(activity).webViewClient.run {
        // This uses the older four-argument error callback; the code and message are arbitrary.
        onReceivedError(activity.findViewById(R.id.webView), -2, "offline", null)
        // The error page's finish callback must not count as a successful load, or the back-off
        // would reset.
        onPageFinished(activity.findViewById(R.id.webView), "about:blank")
    }

    private fun nextTaskInMs(): Long {
        looper.idle()
        // Idling first runs tasks that are already due, so the result is the delay of the next
        // pending retry, for example 5000 after a first failure.
        return looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
    }

    // Holds a remote key for real time: the activity measures the hold with the wall clock.
    private fun press(activity: Activity, keyCode: Int, ms: Long, held: Boolean) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        // With `held` set, no key-up is sent, and the 100 ms margin keeps the wall-clock hold past
        // the threshold. The activity must act on its own check once the looper advances, not on a
        // key-up.
        if (held) Thread.sleep(ms + 100) else activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        looper.idleFor(Duration.ofMillis(ms))
    }

    @Test
    fun pairingBridgeSavesAndClearsTenant() {
        val activity = display()
        // A short token and then a slug with uppercase letters and a space are each rejected,
        // leaving the preferences empty.
        callBridge(activity, "AndroidTv", "paired", "klinik-sehat", "/pharmacy/tv/", "short")
        callBridge(activity, "AndroidTv", "paired", "Klinik Sehat", "pharmacy/tv", token)
        assertTrue(prefs.all.isEmpty())

        callBridge(activity, "AndroidTv", "paired", "klinik-sehat", "/pharmacy/tv/", token)
        // The path is stored without its outer slashes, under these literal key names.
        assertEquals(mapOf("tenant_slug" to "klinik-sehat", "display_path" to "pharmacy/tv", "device_token" to token), prefs.all)
        failLoad(activity)
        looper.idleFor(Duration.ofSeconds(5))
        // The retry rebuilds the URL from the saved pairing, so it loads the tenant page with the
        // token rather than reloading the pairing page.
        assertEquals("https://clinic-tv.example/tenant/klinik-sehat/pharmacy/tv?tv_device=$token", web(activity).lastLoadedUrl)

        callBridge(activity, "AndroidTv", "unpaired")
        assertTrue(prefs.all.isEmpty())
        failLoad(activity)
        // The failure is the second one with no successful load in between, so the back-off has
        // grown to 10 s; with the pairing cleared, the retry opens the pairing page.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals("https://clinic-tv.example/pasang-tv", web(activity).lastLoadedUrl)
    }

    @Test
    fun speechBridgeSpeaksInIndonesian() {
        val activity = display()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The engine is reported ready, and the activity sets the Indonesian locale in that
        // callback.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(Locale("id", "ID"), tts.currentLanguage)
        callBridge(activity, "AndroidTts", "speak", "Nomor antrian A-12")
        assertEquals("Nomor antrian A-12", tts.lastSpokenText)
    }

    @Test
    fun remoteBackHeldOnPairingPageOpensManualSetup() {
        val activity = display()
        // A press that is released at once starts nothing.
        press(activity, KeyEvent.KEYCODE_BACK, TvDisplayActivity.LONG_PRESS_RESET_MS, held = false)
        assertNull(shadowOf(activity).nextStartedActivity)

        press(activity, KeyEvent.KEYCODE_BACK, TvDisplayActivity.LONG_PRESS_RESET_MS, held = true)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(SetupActivity.EXTRA_MANUAL, false))
    }

    @Test
    fun remoteBackHeldOnTenantDisplayUnpairs() {
        prefs.edit().putString(SetupActivity.KEY_TENANT_SLUG, "klinik-sehat")
            .putString(SetupActivity.KEY_DEVICE_TOKEN, token).commit()
        // The display is opened through extras, as the routing would open it for a paired tenant.
        val activity = display("klinik-sehat", "tv")
        press(activity, KeyEvent.KEYCODE_BACK, TvDisplayActivity.LONG_PRESS_RESET_MS, held = true)
        assertTrue(prefs.all.isEmpty())
        // A long hold clears the preferences and also removes the page's own stored token; the
        // restart waits for that script's callback.
        assertTrue(web(activity).lastEvaluatedJavascript.contains("localStorage.removeItem('kd_tv_device')"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // After the callback fires, the activity restarts itself with no extras, which leads back
        // to the pairing page.
        web(activity).lastEvaluatedJavascriptCallback.onReceiveValue(null)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TvDisplayActivity::class.java.name, next.component!!.className)
        assertNull(next.extras)
    }

    @Test
    fun remoteOkHeldReloadsPage() {
        val activity = display("klinik-sehat", "tv")
        // A quick press does not reload; both centre and enter count as OK when held.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER, TvDisplayActivity.LONG_PRESS_RELOAD_MS, held = false)
        assertEquals(0, web(activity).reloadInvocations)

        press(activity, KeyEvent.KEYCODE_ENTER, TvDisplayActivity.LONG_PRESS_RELOAD_MS, held = true)
        assertEquals(1, web(activity).reloadInvocations)
        assertEquals("Memuat ulang layar...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loadErrorsRetryWithBackOffAndPageStaysUp() {
        val activity = display("klinik-sehat", "tv")
        val overlay = activity.findViewById<View>(R.id.overlayReconnecting)
        val client = web(activity).webViewClient
        val tenantUrl = "https://clinic-tv.example/tenant/klinik-sehat/tv"
        // No token is stored, so the first URL has no query part.
        assertEquals(tenantUrl, web(activity).lastLoadedUrl)

        failLoad(activity)
        assertEquals(View.VISIBLE, overlay.visibility)
        // The first failure shows the overlay and schedules a retry after 5 s; the second doubles
        // the delay to 10 s.
        assertEquals(5000L, nextTaskInMs())
        looper.idleFor(Duration.ofSeconds(5))
        failLoad(activity)
        assertEquals(10000L, nextTaskInMs())
        looper.idleFor(Duration.ofSeconds(10))

        // A real finish for the tenant URL hides the overlay and resets the back-off, so the next
        // failure waits 5 s again.
        client.onPageFinished(activity.findViewById(R.id.webView), tenantUrl)
        assertEquals(View.GONE, overlay.visibility)
        failLoad(activity)
        assertEquals(5000L, nextTaskInMs())

        // Advancing by the reload interval calls `reload()` exactly once.
        looper.idleFor(Duration.ofMillis(TvDisplayActivity.RELOAD_INTERVAL_MS))
        assertEquals(1, web(activity).reloadInvocations)

        // Links off the tenant page are blocked (`true`), while paths under the tenant URL load in
        // the WebView.
        assertTrue(client.shouldOverrideUrlLoading(activity.findViewById(R.id.webView), "https://other.example/x"))
        assertFalse(client.shouldOverrideUrlLoading(activity.findViewById(R.id.webView), "$tenantUrl/next"))
    }

    @Test
    fun displayIsKioskScreen() {
        val activity = display()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val decor = activity.window.decorView
        val hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        assertEquals(hidden, decor.systemUiVisibility and hidden)
        // Clearing the flags and then regaining focus shows that the activity applies full-screen
        // again on each focus gain.
        decor.systemUiVisibility = 0
        activity.onWindowFocusChanged(true)
        assertEquals(hidden, decor.systemUiVisibility and hidden)
    }
}
