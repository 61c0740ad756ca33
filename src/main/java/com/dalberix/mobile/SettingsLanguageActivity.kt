package com.dalberix.mobile

import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.os.LocaleListCompat
import com.dalberix.mobile.lang.AppLanguage
import com.dalberix.mobile.lang.LanguageRepository
import com.dalberix.mobile.tools.Diagnostics
import com.google.android.material.button.MaterialButton

/**
 * Settings screen showing the two supported languages as buttons. The
 * currently selected language is indicated; tapping either button persists
 * the choice and applies that locale via [AppCompatDelegate.setApplicationLocales].
 */
class SettingsLanguageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_language)

        // With nothing saved, fromTag gets null, and a null result shows "-".
        val current = AppLanguage.fromTag(LanguageRepository.getSelectedOrNull(this))
        findViewById<TextView>(R.id.txt_current_language).text =
            getString(R.string.current_language, current?.label ?: "-")

        findViewById<MaterialButton>(R.id.btn_english)
            .setOnClickListener { applyLanguage(AppLanguageTags.ENGLISH) }
        findViewById<MaterialButton>(R.id.btn_spanish)
            .setOnClickListener { applyLanguage(AppLanguageTags.SPANISH) }

        // Toolbar with Up-arrow so the screen can be left without selecting.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun applyLanguage(tag: String) {
        Diagnostics.log(this, "settings:apply lang=$tag")
        // The tag is saved before the locale is applied, so it survives a failed apply and is
        // reapplied at the next launch by DalberixApp and HomeActivity.
        LanguageRepository.setChosen(this, tag)
        runCatching {
            val list = LocaleListCompat.forLanguageTags(tag)
            AppCompatDelegate.setApplicationLocales(list)
        }.onFailure { t ->
            Diagnostics.log(this, "settings locales FAILED: ${t.javaClass.simpleName}: ${t.message}")
            Diagnostics.logStack(this, t)
        }
        // Only below API 33 is the screen recreated here; on 33 and up the change is left to
        // setApplicationLocales.
        if (Build.VERSION.SDK_INT < 33) {
            // Rebuild the screen so it picks up the new locale's resources.
            recreate()
        }
    }
}
