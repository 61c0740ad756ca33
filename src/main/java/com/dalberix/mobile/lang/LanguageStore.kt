package com.dalberix.mobile.lang

import android.content.SharedPreferences

/**
 * Core of the language-availability feature, operating on the app's
 * [SharedPreferences].
 *
 * The chosen flag and the tag ALWAYS move together — there is deliberately no way
 * to write one without the other.
 */
object LanguageStore {

    /** The app's single SharedPreferences file name. Bound by [LanguageRepository]. */
    const val PREFS_NAME = "dalberix_prefs"

    /**
     * These key names are the on-disk format. Renaming either one loses existing choices and sends
     * users back to the language screen.
     */
    const val KEY_LANGUAGE_CHOSEN = "language_chosen"
    const val KEY_LANGUAGE_TAG = "language_tag"

    /** Drives the splash gate. */
    fun isLanguageChosen(prefs: SharedPreferences): Boolean = prefs.getBoolean(KEY_LANGUAGE_CHOSEN, false)

    /** The stored tag, or `null`. */
    fun selectedTag(prefs: SharedPreferences): String? = prefs.getString(KEY_LANGUAGE_TAG, null)

    /**
     * The chosen language as an [AppLanguage] (defensive: won't crash on a bad tag),
     * or `null` if nothing is stored or the tag is unsupported.
     */
    fun chosenLanguage(prefs: SharedPreferences): AppLanguage? =
        AppLanguage.fromTag(selectedTag(prefs))

    /**
     * Persist a language choice for [tag] ([AppLanguage.tag]). This is THE single
     * write; the chosen flag and the tag move together, so neither can be written
     * without the other.
     */
    fun setChosen(prefs: SharedPreferences, tag: String) {
        // Throws IllegalArgumentException before anything is written, so this method never stores
        // a tag that fromTag cannot resolve.
        require(AppLanguage.fromTag(tag) != null) { "Unsupported language tag: $tag" }
        // One editor batches all three values. apply() updates the in-memory values at once and
        // writes to disk asynchronously. The timestamp is stored as a string, not a long.
        prefs.edit()
            .putBoolean(KEY_LANGUAGE_CHOSEN, true)
            .putString(KEY_LANGUAGE_TAG, tag)
            .putString("language_changed_at_epoch_ms", System.currentTimeMillis().toString())
            .apply()
    }
}
