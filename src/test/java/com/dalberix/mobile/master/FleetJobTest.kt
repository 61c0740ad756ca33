/*
 * Drives FleetActivity under Robolectric after StandInSupport.start(), reading the visible
 * TextViews of the fleet container and tapping them by exact label. The status TextView is the
 * shared signal: open and reloaded wait until it leaves its working and loading texts before
 * anything is read. One test calls buildUiState directly with failed or partial inputs, one shows
 * a customer account being turned away, and one walks the owner through approval, rejection,
 * messaging, interruption, refresh, mark-read, the raw JSON toggle and the spoken summary.
 */
package com.dalberix.mobile.master

import android.app.AlertDialog
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dalberix.mobile.R
import com.dalberix.mobile.StandInSupport
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class FleetJobTest {
    @Before
    fun setUp() {
        StandInSupport.start()
    }

    private fun FleetActivity.status() = findViewById<TextView>(R.id.fleet_status).text.toString()

    /**
     * Flattens only one level, direct children and the children of any child ViewGroup, keeping
     * visible TextViews (buttons included, since Button extends TextView); deeper views are not
     * seen.
     */
    private fun FleetActivity.texts(): List<String> = findViewById<ViewGroup>(R.id.fleet_container).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }.flatMap { v ->
            if (v is ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else listOf(v)
        }.filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
    }

    private fun FleetActivity.screen() = texts().joinToString("\n")

    /**
     * findViewsWithText also returns views whose text merely contains the label, ignoring case, so
     * the exact-match filter follows; index picks among equal labels in hierarchy order and throws
     * when none match.
     */
    private fun FleetActivity.tap(label: String, index: Int = 0) {
        findViewById<ViewGroup>(R.id.fleet_container).let { c ->
            val all = ArrayList<View>().also { c.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
            all.filter { it is TextView && it.text.toString() == label }[index].performClick()
        }
    }

    private fun FleetActivity.reloaded(action: () -> Unit) {
        // Cleared first so the wait cannot pass on the message left by the previous action.
        findViewById<TextView>(R.id.fleet_status).text = ""
        action()
        // The empty text counts as still loading, so the wait ends only once the action writes a
        // result.
        val loading = listOf("", getString(R.string.fleet_working), getString(R.string.fleet_opencode_loading))
        StandInSupport.waitUntil { status() !in loading }
    }

    private fun open(): FleetActivity = Robolectric.buildActivity(FleetActivity::class.java).setup().get().apply {
        StandInSupport.waitUntil { status() != getString(R.string.fleet_working) }
    }

    @Test
    fun customerIsTurnedAway() {
        StandInSupport.signIn("erin", "password123", register = true)
        assertEquals(open().getString(R.string.fleet_master_required), open().status())
    }

    /**
     * Fills the latest dialog's EditText when text is given (null suits confirmations with no
     * field), presses the positive button and idles the main looper so posted work runs.
     */
    private fun FleetActivity.dialog(text: String?) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        if (text != null) (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun unreachableSectionsSayUnreachable() {
        val fleet = open()
        // A null report plus an error text puts that error, prefixed with report/status, into both
        // the system lines and the alerts, while missions fall back to not loaded.
        val noReport = fleet.buildUiState(false, null, "HTTP 502 down", JSONArray(), null, "spend", listOf("a: b"))
        assertEquals(listOf("report/status: HTTP 502 down"), noReport.systemLines)
        assertEquals(listOf("report/status: HTTP 502 down"), noReport.alertsText)
        assertEquals(listOf("missions: not loaded"), noReport.missionsText)
        assertEquals(null, noReport.summaryText)
        // A report whose only block is an unavailable session status yields a missing-workers
        // line, tasks and missions show as unreachable, and no session rows are built.
        val partial = fleet.buildUiState(false, JSONObject("""{"opencode":{"status":"unavailable"}}"""), null, null, null, "spend", emptyList())
        assertEquals(listOf("workers: block missing."), partial.systemLines)
        assertTrue(partial.engineeringLine.startsWith("I don't have an OpenCode session inventory"))
        assertEquals(listOf("tasks: unreachable"), partial.recentLines)
        assertEquals(listOf("missions: unreachable — nothing counted that I cannot see."), partial.missionsText)
        assertEquals(emptyList<FleetActivity.SessionRow>(), partial.sessionRows)
    }

    @Test
    fun masterSeesEverySectionAndActsOnIt() {
        StandInSupport.signIn("owner", "owner-pass-1")
        val fleet = open()
        val shown = fleet.screen()
        for (line in listOf(
            "bridge-home [bridge] status=idle (live)", "old-laptop [bridge] status=offline (stale)",
            "2 OpenCode sessions on your computer right now: 1 active, 1 idle",
            "#1 Fix login screen — active · pending todos: 2", "#2 cloud-tests — idle",
            "render lane: live on render-box", "PlayStation 2 history — render",
            "Coding command is waiting for your approval.", "• media.play  [task t-3]",
            "3 missions: 1 verified, 1 failed, 1 reported.", "render: render-box disk at 95%", "usage 2026-",
        )) assertTrue(line, shown.contains(line))

        // Approving reloads the task list, so the coding command now reads as queued.
        fleet.reloaded { fleet.tap("Approve") }
        assertEquals("Task approved", fleet.status())
        assertTrue(fleet.screen().contains("Coding command queued."))
        fleet.reloaded { fleet.tap("Reject") }
        assertTrue(fleet.screen().contains("Music playback on your computer was canceled."))

        fleet.tap("Message")
        // Two characters fall below the four-character minimum; the status is checked without a
        // reload wait because nothing is sent.
        fleet.dialog("ab")
        assertEquals("The instruction needs 4+ characters — nothing was sent.", fleet.status())
        fleet.tap("Message")
        fleet.reloaded { fleet.dialog("run the tests") }
        assertTrue(fleet.status(), fleet.status().startsWith("Sent. Instruction queued into the existing session (task t-10"))
        fleet.tap("Interrupt")
        fleet.reloaded { fleet.dialog(null) }
        assertTrue(fleet.status(), fleet.status().startsWith("Interrupted — the server verified the process is gone. (task t-"))
        fleet.reloaded { fleet.tap(fleet.getString(R.string.fleet_opencode_refresh)) }
        // Before the interrupt the feed had 1 active and 1 idle session; afterwards both count as
        // idle.
        assertEquals("2 sessions (active 0 / idle 2)", fleet.status())
        fleet.reloaded { fleet.tap(fleet.getString(R.string.fleet_mark_read)) }
        assertTrue(fleet.texts().contains(fleet.getString(R.string.fleet_no_alerts)))

        fleet.tap(fleet.getString(R.string.fleet_raw_show))
        assertTrue(fleet.texts().any { it.startsWith("{") && it.contains("summary_text") })
        fleet.tap(fleet.getString(R.string.fleet_raw_hide))
        assertTrue(fleet.texts().none { it.startsWith("{") })

        fleet.tap(fleet.getString(R.string.fleet_speak_summary))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test calls the stored init listener with SUCCESS itself, then reads what was last
        // spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(tts.lastSpokenText, tts.lastSpokenText.startsWith("3 workers (2 live, 1 stale)"))
    }
}
