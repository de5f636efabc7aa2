/*
 * Exercises the app's routing and manual setup form under Robolectric, and defines the `launch`,
 * `follow` and `web` helpers that `TvDisplayActivityTest` also uses. A test starts an activity
 * from an intent, takes the intent that activity started and launches it, then reads what the
 * display's WebView loaded. All state shared with the app goes through the SharedPreferences file
 * named `SetupActivity.PREFS_NAME`. Each test seeds that file with `commit()` before it launches
 * anything, so the activity reads the seeded values.
 */
package com.bellator.klinikdigitaltv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Starts an intent's activity, as Android would.
fun launch(intent: Intent): Activity {
    // `Class.forName` yields `Class<*>`, so the cast is unchecked; the intent must name an
    // explicit component or `!!` throws.
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    // `setup()` drives the activity through create, start, resume and visible, so any navigation
    // done in those callbacks has already queued its intent.
    return Robolectric.buildActivity(type, intent).setup().get()
}

/**
 * `nextStartedActivity` removes the intent from the queue, so `follow` fails if `from` started
 * nothing, and a second call sees the next intent.
 */
fun follow(from: Activity): Activity = launch(shadowOf(from).nextStartedActivity)

/**
 * Returns the WebView's shadow, which records the last loaded URL, the JavaScript interfaces,
 * evaluated scripts and reload counts.
 */
fun web(display: Activity) = shadowOf(display.findViewById<android.webkit.WebView>(R.id.webView))

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(SetupActivity.PREFS_NAME, Context.MODE_PRIVATE)

    // This is the manifest's launcher entry, so the test goes through the same routing as the home
    // screen.
    private fun launcherIntent(): Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!

    @Test
    fun launcherOnFreshInstallOpensPairingPage() {
        // The launcher activity must forward at once; `follow` takes the intent it started and
        // opens the display.
        val display = follow(launch(launcherIntent()))
        assertEquals(TvDisplayActivity::class.java, display.javaClass)
        assertEquals("https://clinic-tv.example/pasang-tv", web(display).lastLoadedUrl)
    }

    @Test
    fun launcherWhenPairedOpensTenantDisplayWithToken() {
        val token = "a".repeat(32)
        // `commit()` writes synchronously, so the values are stored before the launcher activity
        // reads them.
        prefs.edit().putString(SetupActivity.KEY_TENANT_SLUG, "klinik-sehat")
            .putString(SetupActivity.KEY_DISPLAY_PATH, "pharmacy/tv")
            .putString(SetupActivity.KEY_DEVICE_TOKEN, token).commit()
        val display = follow(launch(launcherIntent()))
        // The slug and display path form the URL path, and the stored token is passed as the
        // `tv_device` query parameter.
        assertEquals("https://clinic-tv.example/tenant/klinik-sehat/pharmacy/tv?tv_device=$token", web(display).lastLoadedUrl)
    }

    // With `EXTRA_MANUAL` set, the setup screen stays open instead of forwarding.
    private fun manualSetup(): Activity =
        launch(Intent(context, SetupActivity::class.java).putExtra(SetupActivity.EXTRA_MANUAL, true))

    // `type` is the id of a radio button; clicking it before typing lets the form show or hide the
    // custom path field, and the save click runs validation.
    private fun fill(setup: Activity, slug: String, type: Int, customPath: String = "") {
        setup.findViewById<EditText>(R.id.editTenantSlug).setText(slug)
        setup.findViewById<RadioButton>(type).performClick()
        setup.findViewById<EditText>(R.id.editCustomPath).setText(customPath)
        setup.findViewById<Button>(R.id.buttonSave).performClick()
    }

    @Test
    fun manualSetupSavesTenantAndOpensItsDisplay() {
        // A stale token is seeded so the test can show that a manual save drops it.
        prefs.edit().putString(SetupActivity.KEY_DEVICE_TOKEN, "old").commit()
        val setup = manualSetup()
        fill(setup, "klinik-sehat", R.id.radioLabTv)
        assertEquals("klinik-sehat", prefs.getString(SetupActivity.KEY_TENANT_SLUG, null))
        assertEquals("lab/tv", prefs.getString(SetupActivity.KEY_DISPLAY_PATH, null))
        assertFalse(prefs.contains(SetupActivity.KEY_DEVICE_TOKEN))
        assertEquals("Tersimpan: klinik-sehat", ShadowToast.getTextOfLatestToast())
        // With no token stored, the URL has no query part.
        assertEquals("https://clinic-tv.example/tenant/klinik-sehat/lab/tv", web(follow(setup)).lastLoadedUrl)
    }

    @Test
    fun manualSetupFormRules() {
        val setup = manualSetup()
        val customPath = setup.findViewById<EditText>(R.id.editCustomPath)
        val error = setup.findViewById<TextView>(R.id.textError)
        // The custom path field stays hidden until the custom radio button is chosen.
        assertEquals(View.GONE, customPath.visibility)

        // Uppercase letters, a space and `!` make the slug invalid, and nothing is saved.
        fill(setup, "Klinik Sehat!", R.id.radioTv)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(setup.getString(R.string.setup_error_invalid_slug), error.text.toString())
        assertNull(prefs.getString(SetupActivity.KEY_TENANT_SLUG, null))

        // A path of only spaces is rejected even when the slug is valid.
        fill(setup, "klinik-sehat", R.id.radioCustom, "  ")
        assertEquals(View.VISIBLE, customPath.visibility)
        assertEquals(setup.getString(R.string.setup_error_invalid_path), error.text.toString())
        assertNull(prefs.getString(SetupActivity.KEY_TENANT_SLUG, null))

        // Leading and trailing slashes are trimmed before the path is stored.
        fill(setup, "klinik-sehat", R.id.radioCustom, "/antrian/poli/")
        assertEquals("antrian/poli", prefs.getString(SetupActivity.KEY_DISPLAY_PATH, null))

        // Choosing the TV option again stores the default path and replaces the custom one saved
        // before.
        fill(setup, "klinik-sehat", R.id.radioTv)
        assertEquals(SetupActivity.DEFAULT_DISPLAY_PATH, prefs.getString(SetupActivity.KEY_DISPLAY_PATH, null))
    }
}
