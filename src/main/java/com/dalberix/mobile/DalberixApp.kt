package com.dalberix.mobile

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.dalberix.mobile.lang.LanguageRepository
import com.dalberix.mobile.tools.Diagnostics

/**
 * Application class. Installs the crash journal first, then re-applies the
 * saved application locale, if one was chosen.
 */
class DalberixApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Journal-first: installed before anything else runs.
        Diagnostics.installCrashJournal(this)
        // With no saved tag, the app keeps the system locales and leaves the choice to the
        // language gate.
        val tag = LanguageRepository.getSelectedOrNull(this) ?: return
        // A locale failure is only logged, so app startup still completes.
        runCatching {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        }.onFailure { t ->
            Diagnostics.log(this, "App.onCreate locales FAILED: ${t.javaClass.simpleName}: ${t.message}")
        }
    }
}
