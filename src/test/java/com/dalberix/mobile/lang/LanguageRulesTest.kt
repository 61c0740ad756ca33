/*
 * Tests the language rules: LanguageStore rejects an unsupported tag without writing anything,
 * reads an unrecognised stored tag as no language, and LanguageGateLogic shows the language screen
 * only while no choice is stored.
 */
package com.dalberix.mobile.lang

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LanguageRulesTest {
    /**
     * Opened by LanguageStore.PREFS_NAME so the raw write in the first test reaches the same file
     * the store reads.
     */
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences(LanguageStore.PREFS_NAME, Context.MODE_PRIVATE)

    @Test
    fun unsupportedTagWritesNothingAndStoredGarbageReadsAsNoLanguage() {
        assertThrows(IllegalArgumentException::class.java) { LanguageStore.setChosen(prefs, "fr") }
        assertTrue(prefs.all.isEmpty())
        assertEquals(false, LanguageStore.isLanguageChosen(prefs))

        // Written directly to bypass setChosen's check, so chosenLanguage must cope with a tag it
        // does not know.
        prefs.edit().putString(LanguageStore.KEY_LANGUAGE_TAG, "xx").commit()
        assertNull(LanguageStore.chosenLanguage(prefs))
        LanguageStore.setChosen(prefs, "es")
        assertEquals(AppLanguage.SPANISH, LanguageStore.chosenLanguage(prefs))
        assertTrue(LanguageStore.isLanguageChosen(prefs))
    }

    @Test
    fun gateShowsLanguagesOnlyUntilOneIsChosen() {
        assertEquals(GateRoute.SHOW_LANGUAGE, LanguageGateLogic.evaluate(languageChosen = false).route)
        assertEquals(GateRoute.ENTER_HOME, LanguageGateLogic.evaluate(languageChosen = true).route)
    }
}
