/*
 * Sends commands through ChatActivity's input and send button and checks each answer in the newest
 * bubble of the thread, using data held by StandIn. The owner test runs a long series of commands,
 * then makes the session feed unreadable by adding a row without an id, then starts a new chat
 * while a reply is pending. The customer test checks that owner-only commands answer with a role
 * hint or a refusal.
 */
package com.dalberix.mobile.master

import android.widget.LinearLayout
import android.widget.TextView
import com.dalberix.mobile.R
import com.dalberix.mobile.StandInSupport
import com.dalberix.mobile.assistant.ChatActivity
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class MasterChatTest {
    /**
     * Kept so the owner test can add a session row between chats.
     */
    private lateinit var standIn: StandIn

    @Before
    fun setUp() {
        standIn = StandInSupport.start()
    }

    /** Each command typed in Chat, and the start of the bubble that answers it. */
    private fun ChatActivity.ask(vararg commands: Pair<String, String>) {
        val thread = findViewById<LinearLayout>(R.id.chat_thread)
        for ((command, answer) in commands) {
            findViewById<TextView>(R.id.chat_input).text = command
            findViewById<TextView>(R.id.btn_chat_send).performClick()
            // The send button stays disabled while a reply is pending, so its re-enabling marks
            // the answer as arrived.
            StandInSupport.waitUntil { findViewById<TextView>(R.id.btn_chat_send).isEnabled }
            // Assumes the reply is the thread's last child and a TextView; anything else fails the
            // cast.
            val reply = (thread.getChildAt(thread.childCount - 1) as TextView).text.toString()
            assertTrue("$command -> $reply", reply.contains(answer))
        }
    }

    private fun chat() = Robolectric.buildActivity(ChatActivity::class.java).setup().get()

    @Test
    fun ownerCommandsAnswerFromTheFleet() {
        StandInSupport.signIn("owner", "owner-pass-1")
        // Each pair is a command and the start of its expected answer; task ids rise with each
        // created task, the spending answer names the current year and month cut from LocalDate,
        // session 9 is refused because the feed holds 2 rows, and a topic repeated with different
        // case creates no second job.
        chat().ask(
            "status report" to "3 workers (2 live, 1 stale); 4 tasks, 2 awaiting approval;",
            "worker status" to "2 infrastructure workers are connected, and 1 stale registration remains on record.",
            "pending approvals" to "- opencode.command [task t-4]",
            "show tasks" to "awaiting_approval: 2\nfailed: 1\ndone: 1",
            "what have we spent" to "usage ${LocalDate.now().toString().take(7)}: no billed calls",
            "which model" to "router: local_model=qwen-local-7b -- paid_cloud=\$1.25 -- avoided_est=\$8.5",
            "alerts" to "render: render-box disk at 95%\nworker: old-laptop stale for a day",
            "opencode sessions" to "2 OpenCode sessions on your computer right now: 1 active, 1 idle",
            "tell an available coding worker to report" to "Task t-100 (system.report) is queued",
            "how did the task go" to "Task t-100 is still queued",
            "development report" to "development (1 reports):\n{\"C:\\\\src\\\\dalberix-mobile\":{\"branch\":\"main\",\"head\":\"4f2a9c1\"}}",
            "missions" to "3 missions: 1 verified, 1 failed, 1 reported.\n1. Worker system report — VERIFIED",
            "message session 1 to run the tests" to "Sent. Instruction queued into the existing session (task t-101)",
            "message session 9 to run the tests" to "No session number 9 in the visible feed (2 rows).",
            "message session to run the tests" to "Which session?",
            "interrupt session 1" to "Interrupted — the server verified the process is gone.",
            "make a short about volcanoes" to "Production job t-103 queued for \"volcanoes\"",
            "make a short about Volcanoes" to "No video job was created for \"Volcanoes\"",
        )
        // A row without an id makes the feed unreadable, so the next interrupt is refused instead
        // of picking a target.
        standIn.fleet.sessions += JSONObject().put("title", "no id")
        chat().ask("interrupt session 3" to "Cannot read the sessions feed — I refuse to interrupt blind.")

        val renewed = chat()
        renewed.findViewById<TextView>(R.id.chat_input).text = "worker status"
        renewed.findViewById<TextView>(R.id.btn_chat_send).performClick()
        // New is pressed before the pending reply arrives; once sending is re-enabled the thread
        // must be empty, so neither the typed command nor its late answer is kept.
        renewed.findViewById<TextView>(R.id.btn_chat_new).performClick()
        StandInSupport.waitUntil { renewed.findViewById<TextView>(R.id.btn_chat_send).isEnabled }
        assertEquals(0, renewed.findViewById<LinearLayout>(R.id.chat_thread).childCount)
    }

    @Test
    fun customerGetsTheRoleHints() {
        // register = true creates this customer account, whose fleet commands meet the master-only
        // gate.
        StandInSupport.signIn("frank", "password123", register = true)
        chat().ask(
            "message session 1 to run the tests" to "this room is gated --- sign in as the master account",
            "interrupt session 1" to "this room is gated",
            "make a short about volcanoes" to "this room is gated",
            "tell an available coding worker to report" to "submitting worker instructions is a master action",
            "pending approvals" to "fleet call failed: HTTP 403 fleet calls need a master account (this room is gated",
        )
    }
}
