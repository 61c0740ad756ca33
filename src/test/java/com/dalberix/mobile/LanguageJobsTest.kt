/*
 * Robolectric tests for the language gate, settings and home screens. They check that the first
 * start offers English and Spanish and stores the choice through LanguageRepository. They also
 * check that the choice reaches AppCompatDelegate's application locales and that later starts go
 * straight to home. Other cases cover Spanish device resources, switching language in settings,
 * copying the diagnostics report to the clipboard, and the activity each home button starts.
 */
package com.dalberix.mobile

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.dalberix.mobile.assistant.AccountActivity
import com.dalberix.mobile.assistant.ChatActivity
import com.dalberix.mobile.lang.LanguageRepository
import com.dalberix.mobile.master.FleetActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanguageJobsTest {
    /**
     * A getter, so each access returns the current test's application.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Pops the oldest start recorded by the shadow. It returns null when none is left, which the
     * callers' !! turns into a failure.
     */
    private fun nextStarted(activity: android.app.Activity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun firstStartChoosesSpanishThenNextStartGoesHome() {
        val gate = Robolectric.buildActivity(LanguageGateActivity::class.java).setup().get()
        assertEquals("English", gate.findViewById<TextView>(R.id.btn_english).text.toString())
        assertEquals("Español", gate.findViewById<TextView>(R.id.btn_spanish).text.toString())

        gate.findViewById<TextView>(R.id.btn_spanish).performClick()
        assertEquals("es", LanguageRepository.getSelectedOrNull(app))
        val home = nextStarted(gate)
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(gate.isFinishing)
        Robolectric.buildActivity(HomeActivity::class.java, home).setup()
        assertEquals("es", AppCompatDelegate.getApplicationLocales().toLanguageTags())

        // With a language already stored, a fresh gate starts home immediately and finishes.
        val again = Robolectric.buildActivity(LanguageGateActivity::class.java).setup().get()
        assertEquals(HomeActivity::class.java.name, nextStarted(again).component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun deviceInSpanishShowsSpanishStrings() {
        // The +es qualifier changes only the device configuration. No language is stored, yet both
        // screens resolve Spanish resources.
        RuntimeEnvironment.setQualifiers("+es")
        val gate = Robolectric.buildActivity(LanguageGateActivity::class.java).setup().get()
        assertEquals("Elige tu idioma", gate.findViewById<TextView>(R.id.txt_gate_title).text.toString())
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals("Chat con IA", home.findViewById<TextView>(R.id.btn_open_chat).text.toString())
    }

    @Test
    fun settingsShowsCurrentLanguageSwitchesAndLeavesByUp() {
        LanguageRepository.setChosen(app, AppLanguageTags.SPANISH)
        val settings = Robolectric.buildActivity(SettingsLanguageActivity::class.java).setup().get()
        assertEquals("Language", settings.supportActionBar!!.title)
        assertEquals("Current language: Español",
            settings.findViewById<TextView>(R.id.txt_current_language).text.toString())

        // Each button updates both the repository and AppCompatDelegate's application locales at
        // once.
        settings.findViewById<TextView>(R.id.btn_english).performClick()
        assertEquals("en", LanguageRepository.getSelectedOrNull(app))
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        settings.findViewById<TextView>(R.id.btn_spanish).performClick()
        assertEquals("es", AppCompatDelegate.getApplicationLocales().toLanguageTags())

        // The Up button is found as the first ImageButton among the toolbar's children.
        val toolbar = settings.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .first { it is android.widget.ImageButton }.performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun diagnosticsLineCopiesTheReportWithTheJournal() {
        val gate = Robolectric.buildActivity(LanguageGateActivity::class.java).setup().get()
        val diag = gate.findViewById<TextView>(R.id.txt_diag_report)
        // One click both swaps the line's text for diag_copied and puts the report on the
        // clipboard.
        diag.performClick()
        assertEquals(gate.getString(R.string.diag_copied), diag.text.toString())
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        val report = clip.getItemAt(0).text.toString()
        // The report itself is the assertion message, so a failure prints what was copied.
        assertTrue(report, report.contains("--- journal (last 40) ---"))
        assertTrue(report, report.contains("gate route=SHOW_LANGUAGE"))
    }

    @Test
    fun homeButtonsOpenTheirScreens() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val targets = mapOf(
            R.id.btn_open_settings to SettingsLanguageActivity::class.java,
            R.id.btn_open_chat to ChatActivity::class.java,
            R.id.btn_open_account to AccountActivity::class.java,
            R.id.btn_open_master to FleetActivity::class.java,
        )
        // Each click's start is popped before the next click, so a mismatch is reported against
        // that button's entry.
        for ((button, screen) in targets) {
            home.findViewById<TextView>(button).performClick()
            assertEquals(screen.name, nextStarted(home).component!!.className)
        }
    }
}
