/*
 * Runs continuous speech recognition on the main thread. start enables the session, mutes system
 * and notification sounds, and opens an Android SpeechRecognizer with free-form dictation
 * settings. Recognizer callbacks send result lists as "heard" and status strings as "state"
 * through eventSink. They then re-arm listening by posting restartTask on the main handler, after
 * a delay chosen by the outcome. The listening flag gates every restart and error path; a
 * permission error clears it, destroys the recognizer and restores sound.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import in.restora.restora_app.MainActivity;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

public final class SpeechRecognitionHelper implements RecognitionListener {
    /**
     * Bound to the main looper so posted restarts run on the main thread, where SpeechRecognizer
     * calls are expected.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Activity activity;
    public final MethodChannel eventSink;

    /**
     * Created lazily by startListening and reused across restarts until destroyRecognizer sets it
     * back to null.
     */
    public SpeechRecognizer recognizer;
    public boolean listening = false;
    /**
     * Last mute state applied, so the stream volumes are only adjusted when the requested state
     * differs.
     */
    public boolean audioMuted = false;
    public boolean sessionActive = false;
    public String languageTag = "en-IN";
    /**
     * Counts consecutive busy, server or client errors for the backoff delay; start and
     * onReadyForSpeech reset it to zero.
     */
    public int errorRetries = 0;

    public final RestartTask restartTask = new RestartTask(2, this);

    public SpeechRecognitionHelper(MainActivity activity, MethodChannel eventSink) {
        this.activity = activity;
        this.eventSink = eventSink;
    }

    /**
     * Removing any pending task first keeps at most one restart queued, so repeated calls push the
     * restart later instead of stacking.
     */
    public final void scheduleRestart(long delayMs) {
        if (!listening) {
            return;
        }
        mainHandler.removeCallbacks(restartTask);
        mainHandler.postDelayed(restartTask, delayMs);
    }

    public final void startListening() {
        if (!listening) {
            return;
        }
        try {
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
                recognizer.setRecognitionListener(this);
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
            intent.putExtra("android.speech.extra.DICTATION_MODE", true);
            // Speech is accepted for at least 15 s, and input counts as complete after 1.5 s of
            // silence.
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 15000L);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L);
            recognizer.startListening(intent);
        } catch (Throwable ignored) {
            destroyRecognizer();
            scheduleRestart(1500L);
        }
    }

    public final void destroyRecognizer() {
        if (recognizer != null) {
            // Each call is guarded on its own so a failing cancel still lets destroy run.
            try { recognizer.cancel(); } catch (Throwable ignored) {}
            try { recognizer.destroy(); } catch (Throwable ignored) {}
            recognizer = null;
        }
    }

    public final void emitState(String state) {
        // Delivery failures are swallowed so a broken sink never interrupts recognition.
        try { eventSink.invokeMethod("state", state, null); } catch (Throwable ignored) {}
    }

    // Mutes or restores the system and notification streams while listening.
    public final void setAudioMuted(boolean mute) {
        if (mute == audioMuted) { return; }
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int direction = mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE;
                am.adjustStreamVolume(AudioManager.STREAM_SYSTEM, direction, 0);
                am.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, direction, 0);
            }
            audioMuted = mute;
        } catch (Throwable ignored) {
            // The requested state is recorded even on failure, so later calls with the same value
            // do nothing.
            audioMuted = mute;
        }
    }

    public final void start(String lang) {
        if (lang != null && !lang.isEmpty()) {
            languageTag = lang;
        }
        // Checked before any flag is set; when recognition is unavailable, listening keeps its
        // previous value.
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            emitState("unavailable");
            return;
        }
        listening = true;
        sessionActive = true;
        errorRetries = 0;
        setAudioMuted(true);
        // Clears a queued restart so the direct startListening call below is the only start.
        mainHandler.removeCallbacks(restartTask);
        startListening();
    }

    @Override
    public final void onReadyForSpeech(Bundle params) {
        errorRetries = 0;
        emitState("listening");
    }

    @Override
    public final void onRmsChanged(float rmsDB) {
    }

    @Override
    public final void onBufferReceived(byte[] buffer) {
    }

    @Override
    public final void onEndOfSpeech() {
    }

    @Override
    public final void onBeginningOfSpeech() {
    }

    @Override
    public final void onEvent(int eventType, Bundle params) {
    }

    @Override
    public final void onPartialResults(Bundle partialResults) {
    }

    @Override
    public final void onResults(Bundle results) {
        try {
            ArrayList<String> list = results == null
                    ? null
                    : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (list != null && !list.isEmpty()) {
                // Up to five alternatives arrive here, as set by EXTRA_MAX_RESULTS.
                eventSink.invokeMethod("heard", list, null);
            }
        } catch (Throwable ignored) {
        }
        // Restarts after 150 ms whether or not anything was heard, keeping listening continuous.
        scheduleRestart(150L);
    }

    @Override
    public final void onError(int error) {
        if (!listening) { return; }
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            // Permission loss ends the session; clearing listening first makes later callbacks and
            // restarts no-ops.
            listening = false;
            destroyRecognizer();
            setAudioMuted(false);
            emitState("noperm");
            return;
        }
        if (error == SpeechRecognizer.ERROR_NETWORK ||
                error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
            emitState("network");
            scheduleRestart(3000L);
            return;
        }
        if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ||
                error == SpeechRecognizer.ERROR_SERVER ||
                error == SpeechRecognizer.ERROR_CLIENT) {
            destroyRecognizer();
            // Linear backoff capped at 8 s: the first error waits 500 ms, the second 1000 ms, and
            // from the sixteenth on every wait is 8000 ms.
            long delay = Math.min(8000L, ++errorRetries * 500L);
            scheduleRestart(delay);
            return;
        }
        // Any other code restarts after 150 ms and keeps the existing recognizer.
        scheduleRestart(150L);
    }
}
