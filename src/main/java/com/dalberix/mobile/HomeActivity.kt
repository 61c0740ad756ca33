package com.dalberix.mobile

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.dalberix.mobile.assistant.AccountActivity
import com.dalberix.mobile.assistant.ChatActivity
import com.dalberix.mobile.lang.LanguageRepository
import com.dalberix.mobile.master.FleetActivity
import com.dalberix.mobile.tools.Diagnostics
import com.google.android.material.button.MaterialButton

/**
 * Home screen shown once the language has been chosen. Hosts the buttons
 * that open the language settings, chat, account and fleet screens.
 */
class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply the persisted language BEFORE super.onCreate and setContentView,
        // so this screen (and the screens opened from it) launches already in
        // the chosen language.
        val selectedTag = LanguageRepository.getSelectedOrNull(this)
        if (selectedTag != null) {
            // A failure here is logged and ignored, so the screen still opens in whatever locale
            // is already active.
            runCatching {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(selectedTag))
            }.onFailure { t ->
                Diagnostics.log(this, "home locale apply FAILED: ${t.javaClass.simpleName}: ${t.message}")
            }
        }
        super.onCreate(savedInstanceState)
        Diagnostics.log(this, "home onCreate")
        setContentView(R.layout.activity_home)
        // Each button only starts another screen; Home is not finished, so leaving that screen can
        // come back here.
        findViewById<MaterialButton>(R.id.btn_open_settings).setOnClickListener {
            // Changing the language from Settings saves it again, and it is reapplied the next
            // time this screen is created.
            startActivity(Intent(this, SettingsLanguageActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btn_open_chat).setOnClickListener {
            startActivity(Intent(this, ChatActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btn_open_account).setOnClickListener {
            startActivity(Intent(this, AccountActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btn_open_master).setOnClickListener {
            startActivity(Intent(this, FleetActivity::class.java))
        }
    }
}
