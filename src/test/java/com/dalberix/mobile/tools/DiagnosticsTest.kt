/*
 * Checks the Diagnostics journal file in filesDir: it keeps only recent events, and the crash
 * journal records an uncaught exception before passing it to the handler installed earlier.
 */
package com.dalberix.mobile.tools

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val journal get() = File(app.filesDir, "dalberix_diag.log").readLines()

    @Test
    fun journalKeepsOnlyTheLatestEvents() {
        // 250 events leave 199 lines, ev 51 through ev 249, so the oldest entries are the ones
        // dropped.
        repeat(250) { Diagnostics.log(app, "ev $it") }
        val lines = journal
        assertEquals(199, lines.size)
        assertTrue(lines.first().endsWith("| ev 51"))
        assertTrue(lines.last().endsWith("| ev 249"))
    }

    @Test
    fun crashIsJournaledThenHandedToThePreviousHandler() {
        var handedOn: Throwable? = null
        // A recording handler set first gives installCrashJournal a previous handler to pass the
        // crash to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        Diagnostics.installCrashJournal(app)
        val crash = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertEquals(crash, handedOn)
        val text = journal.joinToString("\n")
        assertTrue(text, text.contains("CRASH thread='${Thread.currentThread().name}': java.lang.IllegalStateException: boom"))
        assertTrue(text, text.contains("↓STACK java.lang.IllegalStateException: boom"))
    }
}
