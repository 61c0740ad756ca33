package com.dalberix.mobile.lang

import android.content.Context
import android.content.SharedPreferences

/**
 * Thin Android facade over [LanguageStore], binding it to the app's single
 * SharedPreferences file ([LanguageStore.PREFS_NAME], `MODE_PRIVATE`).
 *
 * All language-availability logic lives in [LanguageStore]; this facade only
 * supplies the [Context].
 */
object LanguageRepository {

    /**
     * Looked up on every call rather than cached. Android returns the same instance for a given
     * name within a process, and MODE_PRIVATE limits the file to this app.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(LanguageStore.PREFS_NAME, Context.MODE_PRIVATE)

    /** Drives the splash gate. */
    fun isLanguageChosen(context: Context): Boolean =
        LanguageStore.isLanguageChosen(prefs(context))

    /** The stored language tag, or `null`. */
    fun getSelectedOrNull(context: Context): String? =
        LanguageStore.selectedTag(prefs(context))

    /** Persist the chosen [tag] ([AppLanguage.tag]); marks the language chosen. */
    fun setChosen(context: Context, tag: String) =
        LanguageStore.setChosen(prefs(context), tag)
}
