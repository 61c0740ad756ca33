/*
 * Adapts Android TextToSpeech to VoiceEngine. speak either speaks at once or, while initialisation
 * is still running, parks the request in pending. The init listener then replays that request or
 * answers it false. Each utterance gets a random id, and its onDone callback waits in callbacks
 * until the progress listener reports completion or error.
 */
package com.dalberix.mobile.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * [VoiceEngine] over the system's TextToSpeech. A request made before the engine is initialised
 * waits for it; only the latest such request is kept.
 */
class AndroidTtsEngine(context: Context) : VoiceEngine {
    private var ready = false
    /**
     * A later speak before init overwrites this slot, so only the last parked request gets an
     * answer.
     */
    private var pending: Triple<String, String, (Boolean) -> Unit>? = null
    private val callbacks = ConcurrentHashMap<String, (Boolean) -> Unit>()

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        // After a failed init the parked request is answered false and is not retried.
        pending?.let { (lang, text, onDone) ->
            pending = null
            if (ready) say(lang, text, onDone) else onDone(false)
        }
    }

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            override fun onDone(utteranceId: String) {
                callbacks.remove(utteranceId)?.invoke(true)
            }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) {
                callbacks.remove(utteranceId)?.invoke(false)
            }
        })
    }

    override fun speak(lang: String, text: String, onDone: (Boolean) -> Unit) {
        if (ready) say(lang, text, onDone) else pending = Triple(lang, text, onDone)
    }

    private fun say(lang: String, text: String, onDone: (Boolean) -> Unit) {
        // The language is set on every call, so consecutive requests can use different languages.
        tts.language = Locale.forLanguageTag(lang)
        val id = UUID.randomUUID().toString()
        callbacks[id] = onDone
        // QUEUE_FLUSH drops whatever was still queued. A refused speak is answered false at once,
        // and its id is removed from callbacks.
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) {
            callbacks.remove(id)?.invoke(false)
        }
    }

    override fun shutdown() {
        tts.shutdown()
    }
}
