/*
 * Plain JVM tests, with no Android runner, of the pure rules behind the master commands: phrase
 * parsing, the English and Spanish summary and narrative texts, and the report lines built from
 * raw JSON. Each assertion pins one branch with literal inputs and the exact text expected.
 */
package com.dalberix.mobile.master

import com.dalberix.mobile.cloud.FleetClient
import com.dalberix.mobile.master.MasterCommandRegistry.CommandKind
import com.dalberix.mobile.master.MasterSummarizer.WorkerFacts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MasterRulesTest {
    @Test
    fun parseTakesTheFirstPhraseInTableOrderWithRefAndRemainder() {
        // The text holds both a spending phrase and missions, and MISSIONS_LIST wins, so the
        // table's order decides rather than where a phrase sits in the text; the next two lines
        // check the same with other phrases.
        assertEquals(CommandKind.MISSIONS_LIST, MasterCommandRegistry.parse("what have we spent on missions")!!.kind)
        assertEquals(CommandKind.OPENCODE_SESSIONS, MasterCommandRegistry.parse("list opencode workers")!!.kind)
        assertEquals(CommandKind.SHORTS_PRODUCE, MasterCommandRegistry.parse("make a short about the status report")!!.kind)
        // Leading spaces and case are ignored for matching; ref comes from #12, and remainder
        // keeps the original text after the matched phrase, leading space and number included.
        val instruct = MasterCommandRegistry.parse("  Message Session #12 that Deploy Now")!!
        assertEquals(CommandKind.OPENCODE_INSTRUCT, instruct.kind)
        assertEquals(12, instruct.ref)
        assertEquals(" #12 that Deploy Now", instruct.remainder)
        // Without a number the command still parses but ref is null.
        assertNull(MasterCommandRegistry.parse("interrupt the session")!!.ref)
        assertEquals(CommandKind.OPENCODE_INTERRUPT, MasterCommandRegistry.parse("Interrumpe la sesión 3")!!.kind)
        val spanish = MasterCommandRegistry.parse("Manda a la Sesión 2 que despliegue")!!
        assertEquals(CommandKind.OPENCODE_INSTRUCT to 2, spanish.kind to spanish.ref)
        assertEquals(" 2 que despliegue", spanish.remainder)
        assertNull(MasterCommandRegistry.parse("ok"))
        assertNull(MasterCommandRegistry.parse("hello there"))
    }

    @Test
    fun summariesPickTheirBranch() {
        // From the branches below, WorkerFacts holds the connected count then the stale count;
        // zero of both reads as none enrolled.
        assertEquals("No workers are enrolled on the network yet.", MasterSummarizer.workerSummaryEn(WorkerFacts(0, 0)))
        assertEquals("Zero workers are connected right now; 1 stale registration remains on record.",
            MasterSummarizer.workerSummaryEn(WorkerFacts(0, 1)))
        assertEquals("1 infrastructure worker is currently connected.", MasterSummarizer.workerSummaryEn(WorkerFacts(1, 0)))
        assertEquals("2 trabajadores de infraestructura están conectados y hay 0 registros en desuso.",
            MasterSummarizer.workerSummaryEs(WorkerFacts(2, 0)))
        // The separator, the matching number and the word to are stripped; 421 is not 42, so the
        // second text comes back unchanged.
        assertEquals("deploy", MasterSummarizer.cleanInstruction(": 42 to deploy", 42))
        assertEquals("421 foo", MasterSummarizer.cleanInstruction("421 foo", 42))
        assertEquals("PlayStation 2", MasterSummarizer.cleanShortsTopic(" - about PlayStation 2"))
        assertEquals("online privacy", MasterSummarizer.cleanShortsTopic("online privacy"))
        // A known code outranks the error text, the error is used when the code is null, and with
        // neither the state names the delivery stage.
        assertTrue(MasterSummarizer.interruptOutcomeEn("ALREADY_FINISHED", "boom", "failed").startsWith("That run had already finished"))
        assertEquals("Interrupt failed on the worker: boom.", MasterSummarizer.interruptOutcomeEn(null, "boom", "failed"))
        assertTrue(MasterSummarizer.interruptOutcomeEn(null, null, "queued").startsWith("Interrupt is being delivered (queued)"))
        // The total of 0 decides, even though the map holds verified counts.
        assertEquals("No completed-work missions recorded yet.", MasterSummarizer.missionCountLineEn(mapOf("verified" to 2), 0))
        // Zero counts are dropped and in_flight is written with a space, in the map's insertion
        // order.
        assertEquals("5 missions: 3 verified, 1 in flight.",
            MasterSummarizer.missionCountLineEn(linkedMapOf("verified" to 3, "failed" to 0, "in_flight" to 1), 5))
        // A blank title falls back to Task plus the kind, and the state is upper-cased.
        assertEquals("1. Task (x.y) — WEIRD (task m)", MasterSummarizer.missionLineEn(1, "x.y", "weird", " ", "m"))
    }

    @Test
    fun narrativesNameWhatIsMissing() {
        // A snapshot time with a null count reads as incomplete; below, a false last flag reads as
        // unavailable whatever the counts.
        val incomplete = MasterNarrative.OpenCodeFacts(2, null, 1, 3, "noon", true)
        assertTrue(MasterNarrative.openCodeSummaryEn(incomplete).startsWith("An OpenCode snapshot was taken at noon, but the totals came back incomplete"))
        assertTrue(MasterNarrative.openCodeSummaryEs(incomplete).startsWith("Se tomó una instantánea de OpenCode a las noon, pero los totales llegaron incompletos"))
        val unavailable = MasterNarrative.OpenCodeFacts(1, 1, 1, 1, null, false)
        assertTrue(MasterNarrative.openCodeSummaryEn(unavailable).startsWith("I don't have an OpenCode session inventory"))
        // The total, 3, comes from the fourth value, and the active and idle counts from the
        // second and third.
        assertEquals("3 OpenCode sessions on your computer right now: 1 active, 2 idle",
            MasterNarrative.openCodeSummaryEn(MasterNarrative.OpenCodeFacts(null, 1, 2, 3, null, true)))
        assertEquals("Task (kind: x) is in state odd.", MasterNarrative.taskNarrativeEn("x", "odd"))
        assertEquals("Reporte del sistema del worker corriendo ahora.", MasterNarrative.taskNarrativeEs("system.report", "leased"))
    }

    @Test
    fun reportLinesComeFromTheirPayloads() {
        assertEquals("usage: no data", MasterReportComposer.spendingLine(JSONObject(), "2026-12"))
        // Only the entry whose month equals the requested one is read: 0.01234 USD prints as
        // 0.0123, and an absent month reads as no billed calls.
        val usage = JSONObject("""{"months":[{"month":"2026-11","calls":1},{"month":"2026-12","calls":3,"usd":0.01234,"prompt_tokens":10,"completion_tokens":20}]}""")
        assertEquals("usage 2026-12: 3 calls, 0.0123 USD (in/out: 10/20 tok)", MasterReportComposer.spendingLine(usage, "2026-12"))
        assertEquals("usage 2026-10: no billed calls", MasterReportComposer.spendingLine(usage, "2026-10"))
        // An entry without a read field is not treated as unread.
        val notes = JSONObject("""{"notifications":[{"kind":"a","detail":"x","read":false},{"kind":"b","detail":"y"}]}""")
        assertEquals(listOf("a: x"), MasterReportComposer.unreadLines(notes))
        assertEquals(mapOf("queued" to 2, "unknown" to 1),
            MasterReportComposer.taskCounts(JSONArray("""[{"state":"queued"},{},{"state":"queued"}]""")))
        val worker = JSONObject("""{"name":"w","kind":"bridge","status":"idle","last_seen_epoch":1000}""")
        // Seen at 1000 and checked at exactly 1000 plus the window is still live; one second later
        // it is stale.
        assertEquals("w [bridge] status=idle (live)", MasterReportComposer.workerLine(worker, 1000 + FleetClient.Staleness.ACTIVE_WINDOW_SECONDS))
        assertEquals("w [bridge] status=idle (stale)", MasterReportComposer.workerLine(worker, 1001 + FleetClient.Staleness.ACTIVE_WINDOW_SECONDS))
        assertEquals("w [] status= (stale)", MasterReportComposer.workerLine(JSONObject("""{"name":"w"}"""), 0))
        assertFalse(FleetClient.Staleness.isActive(0, 10_000))
    }
}
