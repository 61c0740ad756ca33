/*
 * A chat screen that sends typed or spoken text either to a local command executor or to a cloud
 * chat service, shows both sides as bubbles, and can read replies aloud. Each network call runs on
 * a plain background thread and posts its result back with runOnUiThread. There, a
 * conversationGeneration counter drops results for a conversation that New, a history pick or a
 * later send has replaced. The current conversation id is saved per account so the next launch can
 * reload it. When the server reports a queued reply, a 5-second poll, active only between onStart
 * and onStop, appends messages whose ids exceed lastServerMessageId.
 */
package com.dalberix.mobile.assistant

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.dalberix.mobile.R
import com.dalberix.mobile.cloud.AzrealCloudClient
import com.dalberix.mobile.cloud.ChatRetryPolicy
import com.dalberix.mobile.cloud.CloudSession
import com.dalberix.mobile.cloud.IdempotencyStore
import com.dalberix.mobile.lang.LanguageRepository
import com.dalberix.mobile.master.MasterCommandExecutor
import com.dalberix.mobile.master.MasterCommandRegistry
import com.dalberix.mobile.tools.Diagnostics
import com.dalberix.mobile.voice.AndroidTtsEngine
import com.dalberix.mobile.voice.SpeechInputActivityBridge
import com.google.android.material.button.MaterialButton

import org.json.JSONArray

class ChatActivity : AppCompatActivity() {

    private lateinit var threadView: LinearLayout
    private lateinit var input: EditText
    private lateinit var status: TextView
    private lateinit var btnSend: MaterialButton
    private lateinit var btnMic: MaterialButton
    private lateinit var btnSpeak: MaterialButton
    private lateinit var speechIn: SpeechInputActivityBridge
    private lateinit var engine: AndroidTtsEngine
    private lateinit var registry: IdempotencyStore.Registry

    /**
     * Null means no server conversation yet, and it is sent as null on the next chat. It is
     * replaced by the id from a reply, by a history pick, or by the saved id on launch.
     */
    private var conversationId: Long? = null
    private var languageTag: String = "en"
    /**
     * True while a send or local command runs. It blocks further sends and makes the poll skip its
     * work.
     */
    private var busy: Boolean = false
    private var speakReplies: Boolean = true
    private val pollHandler = Handler(Looper.getMainLooper())
    /**
     * True only between onStart and onStop. The poll tick and every poll result check it, so
     * nothing polls or updates while the screen is stopped.
     */
    private var screenActive = false
    /**
     * Set when a reply is queued or when the server lists pending tasks. Polling fetches messages
     * only while this is true.
     */
    private var waitingForResult = false
    /**
     * Prevents overlapping poll threads, because the tick fires every 5 seconds however long a
     * fetch takes.
     */
    private var pollInFlight = false
    /**
     * Each background task copies this when it starts. If the value differs on return, the user
     * has since sent, started New or picked another conversation, so the result is dropped.
     */
    private var conversationGeneration = 0L
    /**
     * Highest server message id already shown. Polling appends only messages above it, and New
     * resets it to 0.
     */
    private var lastServerMessageId = 0L
    /**
     * Reposts itself every 5000 ms until screenActive is false. onStop also removes any tick
     * already queued.
     */
    private val pollTick = object : Runnable {
        override fun run() {
            if (!screenActive) return
            pollCompletedReplies()
            pollHandler.postDelayed(this, 5_000)
        }
    }

    override fun onStart() {
        super.onStart()
        screenActive = true
        // Posting immediately gives one poll as soon as the screen starts, not after the first
        // 5-second wait.
        pollHandler.post(pollTick)
    }

    override fun onStop() {
        screenActive = false
        pollHandler.removeCallbacks(pollTick)
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Diagnostics.log(this, "chat onCreate")
        setContentView(R.layout.activity_chat)

        // Falls back to "en" when no language is chosen. The tag drives speech input, TTS and the
        // language sent to the server.
        languageTag = LanguageRepository.getSelectedOrNull(this) ?: "en"

        threadView = findViewById(R.id.chat_thread)
        input = findViewById(R.id.chat_input)
        status = findViewById(R.id.chat_status)
        btnSend = findViewById(R.id.btn_chat_send)
        btnMic = findViewById(R.id.btn_chat_mic)
        btnSpeak = findViewById(R.id.btn_chat_speak)
        val btnNew: MaterialButton = findViewById(R.id.btn_chat_new)
        val btnHistory: MaterialButton = findViewById(R.id.btn_chat_history)

        // The speak toggle lives in this activity's private preferences under KEY_SPEAK and
        // defaults to on.
        speakReplies = getPreferences(MODE_PRIVATE).getBoolean(KEY_SPEAK, true)
        engine = AndroidTtsEngine(this)
        // Shared preference-backed registry, passed into every cloud chat send.
        registry = IdempotencyStore.PrefsRegistry(getSharedPreferences("dalberix_prefs", MODE_PRIVATE))

        speechIn = SpeechInputActivityBridge(this, languageTag,
            object : SpeechInputActivityBridge.SpeechInputCallbacks {
                override fun onSpeechFinalText(text: String) {
                    input.setText(text)
                    input.setSelection(text.length)
                }
                override fun onSpeechListening() {
                    status.text = getString(R.string.voice_listening)
                }
                override fun onSpeechFailed(stableCode: String) {
                    status.text = getString(R.string.voice_failed_format, stableCode)
                }
            })

        // Without RECORD_AUDIO the button only requests it. Listening then starts from
        // onRequestPermissionsResult once access is granted.
        btnMic.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.RECORD_AUDIO), REQ_AUDIO)
            } else {
                speechIn.start(getString(R.string.microphone_prompt))
            }
        }
        btnSend.setOnClickListener { sendMessage() }
        // New bumps the generation so replies still in flight are dropped. It then stores 0 for
        // the account, so the next launch resumes nothing.
        btnNew.setOnClickListener {
            conversationGeneration++
            conversationId = null
            waitingForResult = false
            lastServerMessageId = 0L
            rememberConversation()
            threadView.removeAllViews()
            status.text = getString(R.string.chat_new_started)
        }
        btnHistory.setOnClickListener { openHistory() }
        btnSpeak.setOnClickListener {
            speakReplies = !speakReplies
            getPreferences(MODE_PRIVATE).edit()
                .putBoolean(KEY_SPEAK, speakReplies).apply()
            refreshSpeakToggle()
        }
        refreshSpeakToggle()

        val session = CloudSession(this)
        // The screen still builds without a token; sendMessage refuses to send later.
        if (!session.hasToken) {
            status.text = getString(R.string.chat_need_account)
        }
        // Resume the last conversation of this account.
        val accountId = session.identity?.accountId
        // Key is "conversation_<accountId>", and 0 means nothing saved. Resuming needs a known
        // account, a positive saved id and a non-blank token.
        val saved = if (accountId != null)
            getPreferences(MODE_PRIVATE).getLong("conversation_$accountId", 0L) else 0L
        if (saved > 0L) {
            val token = session.token
            if (!token.isNullOrBlank()) {
                conversationId = saved
                loadConversation(token, saved)
            }
        }
    }

    override fun onDestroy() {
        // Releases the recognizer and the TTS engine created in onCreate.
        speechIn.destroy()
        engine.shutdown()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQ_AUDIO) {
            // A cancelled request can deliver an empty array. firstOrNull then returns null, which
            // counts as denied.
            val ok = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            if (ok) speechIn.start(getString(R.string.microphone_prompt))
            else status.text = getString(R.string.voice_failed_format, "no_permission")
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun refreshSpeakToggle() {
        btnSpeak.text = getString(
            if (speakReplies) R.string.chat_speak_on else R.string.chat_speak_off)
    }

    // ---- send ----------------------------------------------------------

    private fun sendMessage() {
        val session = CloudSession(this)
        val token = session.token
        if (token.isNullOrBlank()) {
            status.text = getString(R.string.chat_need_account)
            return
        }
        val text = input.text.toString().trim()
        // Blank text and sends while busy are ignored silently, and the typed text stays in the
        // field.
        if (text.isEmpty() || busy) return
        // Bumping here also discards any load or poll result still running for the previous state.
        conversationGeneration++
        val generation = conversationGeneration

        appendBubble(mine = true, text = text)
        input.setText("")

        // A parsed master command is executed locally instead of being sent as chat.
        val command = MasterCommandRegistry.parse(text)
        if (command != null) {
            setBusy(true)
            status.text = getString(R.string.chat_thinking)
            val langEs = languageTag.startsWith("es")
            // Any throwable from the executor becomes the offline message, so the reply path
            // always runs and busy is cleared.
            Thread {
                val reply = try {
                    MasterCommandExecutor(session, langEs)
                        .execute(this, command.kind, command.ref, command.remainder)
                } catch (t: Throwable) {
                    getString(R.string.chat_error_offline)
                }
                runOnUiThread {
                    // As for a chat reply: a reply for a thread that New replaced, or for a screen
                    // that is closing, is dropped.
                    if (isFinishing || isDestroyed || generation != conversationGeneration) {
                        setBusy(false)
                        return@runOnUiThread
                    }
                    setBusy(false)
                    status.text = getString(R.string.chat_replied_hint)
                    appendBubble(mine = false, text = reply)
                    if (speakReplies && reply.isNotBlank()) {
                        engine.speak(languageTag, reply) {}
                    }
                }
            }.start()
            return
        }

        setBusy(true)
        status.text = getString(R.string.chat_thinking)
        // The server gets only "es" or "en". For example, "es-MX" gives "es" and "fr" gives "en".
        val lang = if (languageTag.startsWith("es")) "es" else "en"
        Thread {
            val result = AzrealCloudClient().sendChatWithRetryLaw(
                token, text, lang, conversationId, registry)
            runOnUiThread {
                if (isFinishing || isDestroyed || generation != conversationGeneration) {
                    setBusy(false)
                    return@runOnUiThread
                }
                setBusy(false)
                when (result) {
                    is AzrealCloudClient.ChatOutcome.Replied -> {
                        val body = result.body
                        // The server's conversation id is adopted and saved, so later sends and
                        // the next launch continue this thread.
                        conversationId = body.optLong("conversation_id")
                        rememberConversation()
                        val reply = body.optString("reply")
                        val model = body.optString("model")
                        // A reply counts as queued when model is "local:queued" or status is
                        // "queued". lastServerMessageId moves to notice_message_id, or keeps its
                        // value if that field is absent, so polling does not re-append the notice
                        // shown as this bubble.
                        val queued = model == "local:queued" ||
                            body.optString("status") == "queued"
                        if (queued) {
                            waitingForResult = true
                            lastServerMessageId = body.optLong(
                                "notice_message_id", lastServerMessageId)
                        }
                        // Status precedence: queued first, then the model name when present, then
                        // the generic hint.
                        status.text = when {
                            queued -> getString(R.string.chat_queued_waiting)
                            model.isNotBlank() -> getString(R.string.chat_replied_via, model)
                            else -> getString(R.string.chat_replied_hint)
                        }
                        appendBubble(mine = false, text = reply)
                        if (speakReplies && reply.isNotBlank()) {
                            engine.speak(languageTag, reply) {}
                        }
                    }
                    is AzrealCloudClient.ChatOutcome.GaveUp -> {
                        // Show the give-up reason both as status and as a reply bubble.
                        status.text = localizedGaveUp(result.action)
                        appendBubble(mine = false, text = status.text.toString())
                    }
                }
            }
        }.start()
    }

    /**
     * Maps each stop action to its message; any action not listed shows the offline message.
     */
    private fun localizedGaveUp(action: ChatRetryPolicy.Action): String = when (action) {
        ChatRetryPolicy.Action.STOP_DISABLED -> getString(R.string.chat_error_disabled)
        ChatRetryPolicy.Action.STOP_LIMIT -> getString(R.string.chat_error_limit)
        ChatRetryPolicy.Action.STOP_AUTH -> getString(R.string.chat_error_auth)
        ChatRetryPolicy.Action.STOP_CONFLICT -> getString(R.string.chat_error_conflict)
        ChatRetryPolicy.Action.STOP_BAD_REQUEST -> getString(R.string.chat_error_bad_message)
        ChatRetryPolicy.Action.STOP_EXHAUSTED -> getString(R.string.chat_error_exhausted)
        else -> getString(R.string.chat_error_offline)
    }

    /**
     * New is not disabled here. A New pressed during a send bumps the generation, so that send's
     * reply is dropped on return.
     */
    private fun setBusy(loading: Boolean) {
        busy = loading
        btnSend.isEnabled = !loading
        btnMic.isEnabled = !loading
        btnSpeak.isEnabled = !loading
        // The history button is not kept as a field, so it is looked up on each call.
        findViewById<MaterialButton>(R.id.btn_chat_history).isEnabled = !loading
    }

    // ---- history -------------------------------------------------------

    private fun openHistory() {
        val token = CloudSession(this).token
        if (token == null) {
            status.text = getString(R.string.chat_need_account)
            return
        }
        status.text = getString(R.string.chat_history_loading)
        // A CloudException logs its code and shows the empty-history status instead of a dialog.
        Thread {
            try {
                val list = AzrealCloudClient().conversations(token)
                runOnUiThread {
                    // No generation check is needed, because the list does not depend on the
                    // current conversation.
                    if (!isFinishing) showHistoryDialog(token, list)
                }
            } catch (e: AzrealCloudClient.CloudException) {
                Diagnostics.log(this, "chat history FAILED code=${e.code}")
                runOnUiThread { status.text = getString(R.string.chat_history_empty) }
            }
        }.start()
    }

    private fun showHistoryDialog(token: String, conversations: JSONArray) {
        if (conversations.length() == 0) {
            status.text = getString(R.string.chat_history_empty)
            return
        }
        // Each entry reads "title · updated_at", and a blank title shows the New-chat label. Index
        // i matches the dialog's which.
        val titles = Array(conversations.length()) { i ->
            val c = conversations.getJSONObject(i)
            val title = c.optString("title").ifBlank { getString(R.string.chat_new) }
            "$title · ${c.optString("updated_at")}"
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.chat_history)
            .setItems(titles) { _, which ->
                val id = conversations.getJSONObject(which).optLong("conversation_id")
                conversationGeneration++
                conversationId = id
                rememberConversation()
                loadConversation(token, id)
            }
            .show()
    }

    /**
     * Replaces the thread with the server's full message list, but only if the generation and
     * conversationId still match id when the fetch returns.
     */
    private fun loadConversation(token: String, id: Long) {
        val generation = conversationGeneration
        status.text = getString(R.string.chat_history_loading)
        Thread {
            try {
                val body = AzrealCloudClient().conversationMessages(token, id)
                runOnUiThread {
                    if (isFinishing || isDestroyed || generation != conversationGeneration) {
                        return@runOnUiThread
                    }
                    val cid = conversationId ?: return@runOnUiThread
                    if (cid != id) return@runOnUiThread
                    threadView.removeAllViews()
                    val messages = body.optJSONArray("messages")
                    if (messages != null) {
                        for (i in 0 until messages.length()) {
                            val m = messages.getJSONObject(i)
                            // maxOf never lowers the mark. For example, with 12 already recorded
                            // and loaded ids 3 to 9, it stays 12.
                            lastServerMessageId = maxOf(
                                lastServerMessageId,
                                m.optLong("message_id"),
                            )
                            // Any role other than "assistant" is drawn as the user's own bubble.
                            appendBubble(mine = m.optString("role") != "assistant",
                                text = m.optString("content"))
                        }
                    }
                    // A missing pending_tasks array counts as zero tasks, which stops polling.
                    waitingForResult = (body.optJSONArray("pending_tasks")?.length() ?: 0) > 0
                    status.text = getString(
                        if (waitingForResult) R.string.chat_queued_waiting
                        else R.string.chat_history_loaded)
                }
            } catch (t: Throwable) {
                // Only the exception class name is logged. The offline status appears only if this
                // load is still current.
                Diagnostics.log(this, "chat load FAILED ${t.javaClass.simpleName}")
                runOnUiThread {
                    if (!isFinishing && !isDestroyed && generation == conversationGeneration) {
                        status.text = getString(R.string.chat_error_offline)
                    }
                }
            }
        }.start()
    }

    private fun pollCompletedReplies() {
        // The poll does nothing without a conversation, or when no reply is awaited, a send is
        // running, a poll is in flight, or there is no token.
        val id = conversationId ?: return
        if (!waitingForResult || busy || pollInFlight) return
        val token = CloudSession(this).token ?: return
        val generation = conversationGeneration
        pollInFlight = true
        Thread {
            // Any failure becomes null, shown as a reconnect status. waitingForResult stays set,
            // so the next tick retries.
            val body = runCatching {
                AzrealCloudClient().conversationMessages(token, id)
            }.getOrNull()
            runOnUiThread {
                // This is cleared before the staleness checks, so a dropped result never blocks
                // later polls.
                pollInFlight = false
                if (!screenActive || isFinishing || isDestroyed || busy ||
                    generation != conversationGeneration || conversationId != id
                ) return@runOnUiThread
                if (body == null) {
                    status.text = getString(R.string.chat_waiting_reconnect)
                    return@runOnUiThread
                }
                val messages = body.optJSONArray("messages")
                if (messages != null) {
                    for (i in 0 until messages.length()) {
                        val message = messages.getJSONObject(i)
                        val messageId = message.optLong("message_id")
                        // Only messages above the mark are appended. For example, with mark 12 and
                        // ids 11, 12, 13, 14 in that order, 13 and 14 are added and the mark
                        // becomes 14.
                        if (messageId > lastServerMessageId) {
                            lastServerMessageId = messageId
                            appendBubble(
                                mine = message.optString("role") != "assistant",
                                text = message.optString("content"),
                            )
                        }
                    }
                }
                // A missing array leaves waitingForResult unchanged, while an empty array stops
                // polling.
                body.optJSONArray("pending_tasks")?.let {
                    waitingForResult = it.length() > 0
                }
                status.text = getString(
                    if (waitingForResult) R.string.chat_queued_waiting
                    else R.string.chat_results_updated,
                )
            }
        }.start()
    }

    // ---- view ----------------------------------------------------------

    private fun appendBubble(mine: Boolean, text: String) {
        // User bubbles get a dark tint with white text aligned to the end. Others get a light tint
        // with dark text aligned to the start.
        val bubble = TextView(this).apply {
            this.text = text
            textSize = 16f
            setPadding(dp(14), dp(10), dp(14), dp(10))
            setBackgroundResource(R.drawable.bg_rounded_card)
            if (mine) {
                backgroundTintList = ColorStateList.valueOf(Color.parseColor("#3D5A80"))
                setTextColor(Color.WHITE)
            } else {
                backgroundTintList = ColorStateList.valueOf(Color.parseColor("#ECEFF4"))
                setTextColor(Color.parseColor("#24292F"))
            }
        }
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = if (mine) Gravity.END else Gravity.START
        }
        threadView.addView(bubble, params)
        (threadView.parent as ScrollView).fullScroll(View.FOCUS_DOWN)
    }

    /**
     * Truncates after scaling. For example, 14 at density 2.0 gives 28 px, and 10 at 1.5 gives 15.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun rememberConversation() {
        // Without an account id nothing is stored. A null conversation is written as 0, which
        // onCreate treats as nothing to resume.
        val accountId = CloudSession(this).identity?.accountId ?: return
        getPreferences(MODE_PRIVATE).edit()
            .putLong("conversation_$accountId", conversationId ?: 0L).apply()
    }

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult to tell the microphone request apart
         * from others.
         */
        private const val REQ_AUDIO = 3001
        private const val KEY_SPEAK = "chat_speak_replies"
    }
}
