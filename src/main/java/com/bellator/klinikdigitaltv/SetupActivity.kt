/*
 * Decides at launch whether the TV display can start straight away and, only when asked for manual
 * setup, shows a form that collects a tenant slug and display path. A stored slug skips the form
 * and forwards it with the stored path to TvDisplayActivity. With no slug and no manual flag,
 * TvDisplayActivity is started with no extras, which makes it show the pairing page. Saved values
 * go into the preferences file that TvDisplayActivity also reads and clears, and every route ends
 * by finishing this activity so it leaves the back stack.
 */
package com.bellator.klinikdigitaltv

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SetupActivity : AppCompatActivity() {

    /**
     * Keys and defaults shared with TvDisplayActivity, which reads and clears the same preference
     * entries and reuses the slug pattern for pairing data sent by the page.
     */
    companion object {
        const val PREFS_NAME = "klinik_tv_prefs"
        const val KEY_TENANT_SLUG = "tenant_slug"
        const val KEY_DISPLAY_PATH = "display_path"
        const val KEY_DEVICE_TOKEN = "device_token"
        const val EXTRA_MANUAL = "manual"
        const val DEFAULT_DISPLAY_PATH = "tv"
        /**
         * Accepts lowercase letters and digits in groups joined by single hyphens: "klinik-a1"
         * matches, while "-a", "a--b" and "A" do not.
         */
        val SLUG_REGEX = Regex("^[a-z0-9]+(-[a-z0-9]+)*$")
    }

    private fun prefs(): SharedPreferences =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val savedSlug = prefs().getString(KEY_TENANT_SLUG, null)
        if (!savedSlug.isNullOrBlank()) {
            launchTvDisplay(savedSlug, prefs().getString(KEY_DISPLAY_PATH, DEFAULT_DISPLAY_PATH).orEmpty())
            return
        }

        // Without the manual flag and with no stored tenant, the display activity is opened with
        // no extras, which falls back to the pairing page.
        if (!intent.getBooleanExtra(EXTRA_MANUAL, false)) {
            startActivity(Intent(this, TvDisplayActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_setup)

        val editSlug = findViewById<EditText>(R.id.editTenantSlug)
        val textError = findViewById<TextView>(R.id.textError)
        val buttonSave = findViewById<Button>(R.id.buttonSave)
        val radioGroup = findViewById<RadioGroup>(R.id.radioDisplayType)
        val editCustomPath = findViewById<EditText>(R.id.editCustomPath)

        editSlug.requestFocus()

        // Toggle custom path field visibility
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            editCustomPath.visibility =
                if (checkedId == R.id.radioCustom) android.view.View.VISIBLE
                else android.view.View.GONE
        }

        buttonSave.setOnClickListener {
            // Input is trimmed and lowercased before checking, so " Klinik-A " is saved as
            // "klinik-a".
            val slug = editSlug.text.toString().trim().lowercase()
            if (slug.isEmpty() || !SLUG_REGEX.matches(slug)) {
                textError.text = getString(R.string.setup_error_invalid_slug)
                textError.visibility = android.view.View.VISIBLE
                return@setOnClickListener
            }

            // No checked button falls back to the default path. The custom entry loses whitespace
            // and outer slashes, so " /lab/tv2/ " becomes "lab/tv2", and an entry of only slashes
            // becomes empty and is rejected below.
            val displayPath = when (radioGroup.checkedRadioButtonId) {
                R.id.radioLabTv -> "lab/tv"
                R.id.radioPharmacyTv -> "pharmacy/tv"
                R.id.radioCustom -> editCustomPath.text.toString().trim().trim('/')
                else -> DEFAULT_DISPLAY_PATH
            }

            if (displayPath.isEmpty()) {
                textError.text = getString(R.string.setup_error_invalid_path)
                textError.visibility = android.view.View.VISIBLE
                return@setOnClickListener
            }

            // Any device token from an earlier pairing is dropped, so the display URL built from
            // these settings carries no token query.
            prefs().edit()
                .putString(KEY_TENANT_SLUG, slug)
                .putString(KEY_DISPLAY_PATH, displayPath)
                .remove(KEY_DEVICE_TOKEN)
                .apply()

            Toast.makeText(this, getString(R.string.setup_saved_toast, slug), Toast.LENGTH_SHORT).show()
            launchTvDisplay(slug, displayPath)
        }
    }

    /**
     * Finishing here means Back on the display does not return to this activity.
     */
    private fun launchTvDisplay(slug: String, displayPath: String) {
        startActivity(Intent(this, TvDisplayActivity::class.java).apply {
            putExtra(TvDisplayActivity.EXTRA_TENANT_SLUG, slug)
            putExtra(TvDisplayActivity.EXTRA_DISPLAY_PATH, displayPath)
        })
        finish()
    }
}
