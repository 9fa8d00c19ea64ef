/*
 * Speaks short cues through text-to-speech, dropping each cue asked for before the engine reports
 * successful setup.
 */
package life.ongo.android.app.utils

import android.content.Context
import android.speech.tts.TextToSpeech

class AudioUtils(context: Context) {

    var isInitialized = false

    // Nothing is spoken before the engine reports success
    val textToSpeech = TextToSpeech(context) { status -> isInitialized = status == TextToSpeech.SUCCESS }

    fun speak(text: String) {
        if (isInitialized) {
            // QUEUE_ADD lets cues play one after another rather than cutting each other off.
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, text)
        }
    }
}
