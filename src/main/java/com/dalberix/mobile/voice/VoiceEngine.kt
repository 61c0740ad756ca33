package com.dalberix.mobile.voice

/** Speaks text aloud; [speak] reports through onDone whether the utterance was spoken. */
interface VoiceEngine {
    fun speak(lang: String, text: String, onDone: (Boolean) -> Unit)

    fun shutdown()
}
