/*
 * Robolectric tests of ChatActivity against the local cloud server. They cover the signed-out
 * refusal and a reply that is shown, spoken and kept as a conversation. They also cover a turn the
 * server queues and the screen later fetches by polling, and voice input through the recognizer
 * and the permission result. Helpers read the status line and the thread's bubbles, and send waits
 * until the status leaves the thinking text.
 */
package com.dalberix.mobile.assistant

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.widget.LinearLayout
import android.widget.TextView
import com.dalberix.mobile.R
import com.dalberix.mobile.StandInSupport
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class ChatJobTest {
    private lateinit var standIn: StandIn

    @Before
    fun setUp() {
        standIn = StandInSupport.start()
    }

    private fun open(): ChatActivity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()

    private fun ChatActivity.status() = findViewById<TextView>(R.id.chat_status).text.toString()

    /**
     * Casts every child of the thread to TextView and returns the texts in display order.
     */
    private fun ChatActivity.bubbles(): List<String> = findViewById<LinearLayout>(R.id.chat_thread).let { t ->
        (0 until t.childCount).map { (t.getChildAt(it) as TextView).text.toString() }
    }

    private fun ChatActivity.send(text: String) {
        findViewById<TextView>(R.id.chat_input).text = text
        findViewById<TextView>(R.id.btn_chat_send).performClick()
        // Without this wait, the reply coming from a worker thread would not be on screen yet when
        // the test asserts.
        StandInSupport.waitUntil { status() != getString(R.string.chat_thinking) }
    }

    /**
     * Fires the shadow's init listener with SUCCESS by hand. It is called after open, so the last
     * instance created is the screen's.
     */
    private fun deviceTts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).also {
        it.onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    @Test
    fun signedInChatRepliesSpeaksAndKeepsTheConversation() {
        val signedOut = open()
        signedOut.send("hello")
        assertEquals(signedOut.getString(R.string.chat_need_account), signedOut.status())

        // register = true creates carol first, then saves the token and the /v1/me answer as the
        // account screen does.
        StandInSupport.signIn("carol", "password123", register = true)
        val chat = open()
        val tts = deviceTts()
        chat.send("hello")
        assertEquals(listOf("hello", "You said: hello"), chat.bubbles())
        assertEquals("Replied via standin-echo", chat.status())
        assertEquals("You said: hello", tts.lastSpokenText)

        chat.findViewById<TextView>(R.id.btn_chat_speak).performClick()
        assertEquals(chat.getString(R.string.chat_speak_off), chat.findViewById<TextView>(R.id.btn_chat_speak).text.toString())
        // Cleared so that the null check below shows the second reply was not spoken once speech
        // was off.
        tts.clearLastSpokenText()
        chat.send("again")
        assertNull(tts.lastSpokenText)
        assertEquals(4, chat.bubbles().size)

        // New conversation empties the thread, but the earlier one stays on the server and is
        // listed by history.
        chat.findViewById<TextView>(R.id.btn_chat_new).performClick()
        assertEquals(emptyList<String>(), chat.bubbles())
        chat.findViewById<TextView>(R.id.btn_chat_history).performClick()
        // The history list loads in the background, so the test waits for the dialog rather than
        // expecting it at once.
        StandInSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val history = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(1, history.items.size)
        history.clickOnItem(0)
        StandInSupport.waitUntil { chat.status() == chat.getString(R.string.chat_history_loaded) }
        assertEquals(listOf("hello", "You said: hello", "again", "You said: again"), chat.bubbles())
    }

    @Test
    fun queuedTurnAnswerArrivesByPolling() {
        StandInSupport.signIn("dave", "password123", register = true)
        // With aiReady off, the server queues the turn instead of replying, so send returns on the
        // queued status.
        standIn.cloud.aiReady = false
        val chat = open()
        chat.send("slow question")
        assertEquals(chat.getString(R.string.chat_queued_waiting), chat.status())
        StandInSupport.waitUntil {
            // idleFor moves the main looper's clock forward five seconds each round, running any
            // poll that was posted with a delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            chat.status() == chat.getString(R.string.chat_results_updated)
        }
        assertEquals("You said: slow question", chat.bubbles().last())
    }

    @Test
    fun microphoneFillsTheInputOrSaysPermissionIsMissing() {
        val chat = open()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        chat.findViewById<TextView>(R.id.btn_chat_mic).performClick()
        assertEquals(chat.getString(R.string.voice_listening), chat.status())
        // Pops the recognizer launch recorded by the shadow. receiveResult then feeds the result
        // back to the screen's activity-result callback.
        val recognizer = shadowOf(chat).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.action)
        shadowOf(chat).receiveResult(recognizer.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("what have we spent")))
        assertEquals("what have we spent", chat.findViewById<TextView>(R.id.chat_input).text.toString())

        // Delivers a denied RECORD_AUDIO result under request code 3001 directly, with no real
        // permission dialog.
        chat.onRequestPermissionsResult(3001, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Voice input failed: no_permission", chat.status())
    }
}
