/*
 * Launches the system speech recognizer through an activity-result launcher and reports back
 * through SpeechInputCallbacks. It signals listening right after the launch, then delivers either
 * the first recognized text or a stable failure code. destroy unregisters the launcher, after
 * which start returns without any callback.
 */
package com.dalberix.mobile.voice

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Speech input through the system recognizer's activity ([RecognizerIntent]). Create it in
 * onCreate: it registers its activity-result callback with [activity].
 */
class SpeechInputActivityBridge(
    activity: ComponentActivity,
    private val languageTag: String,
    private val callbacks: SpeechInputCallbacks,
) {
    interface SpeechInputCallbacks {
        fun onSpeechFinalText(text: String)
        fun onSpeechListening()
        /** [stableCode]: "cancelled", "no_match" or "no_recognizer". */
        fun onSpeechFailed(stableCode: String)
    }

    private var launcher: ActivityResultLauncher<Intent>? = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val text = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // A non-OK result counts as cancelled even if it carries text. An OK result whose first
        // match is missing or blank gives no_match.
        when {
            result.resultCode != Activity.RESULT_OK -> callbacks.onSpeechFailed("cancelled")
            text.isNullOrBlank() -> callbacks.onSpeechFailed("no_match")
            else -> callbacks.onSpeechFinalText(text)
        }
    }

    fun start(prompt: String) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
        val l = launcher ?: return
        try {
            l.launch(intent)
            // Listening is reported only after launch returns, so a missing recognizer activity
            // yields no_recognizer with no listening call before it.
            callbacks.onSpeechListening()
        } catch (_: ActivityNotFoundException) {
            callbacks.onSpeechFailed("no_recognizer")
        }
    }

    fun destroy() {
        // Calling destroy a second time does nothing, because launcher is already null.
        launcher?.unregister()
        launcher = null
    }
}
