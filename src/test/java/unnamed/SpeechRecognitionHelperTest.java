/*
 * Drives SpeechRecognitionHelper directly, sending its channel calls to a plain BinaryMessenger
 * that records each one as "method arguments". Robolectric's speech recognizer shadow fires the
 * recognizer callbacks, and restart delays are read from the main looper's next scheduled task.
 * The tests cover hearing results, backoff after errors, the end of a session on a permission
 * error, and start with no recognizer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import in.restora.restora_app.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionHelperTest {
    private final List<String> events = new ArrayList<>();
    private final SpeechRecognitionHelper helper;

    public SpeechRecognitionHelperTest() {
        BinaryMessenger dart = new BinaryMessenger();
        // Listening on "speech" receives what the helper sends on the channel of the same name.
        dart.listen("speech", (call, result) -> events.add(call.method + " " + call.arguments));
        // The activity is only built, not set up; it serves as the helper's context.
        helper = new SpeechRecognitionHelper(Robolectric.buildActivity(MainActivity.class).get(),
                new MethodChannel(dart, "speech"));
    }

    // Resolves a recognition service, so that SpeechRecognizer.isRecognitionAvailable is true.
    public static void installRecognizer() {
        // Also called from MainActivityTest before it starts speech.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
    }

    // Runs what is due now; the restart is what stays queued.
    private long restartDelay() {
        shadowOf(Looper.getMainLooper()).idle();
        // The next scheduled time minus now is the delay of the pending restart.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                - SystemClock.uptimeMillis();
    }

    @Test
    public void listensHearsAndRestarts() {
        installRecognizer();
        helper.start("hi-IN");
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The language given to start goes into EXTRA_LANGUAGE.
        assertEquals("hi-IN",
                recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(List.of("two masala tea", "two masala t")));
        recognizer.triggerOnResults(results);
        // All alternatives go to Dart in order, in one "heard" call.
        assertEquals(List.of("state listening", "heard [two masala tea, two masala t]"), events);
        // After results, listening is scheduled to restart 150 ms later.
        assertEquals(150, restartDelay());
    }

    @Test
    public void errorsBackOffOrEndTheSession() {
        installRecognizer();
        helper.start("en-IN");
        // A network error sends "state network" and schedules a restart 3000 ms away.
        helper.onError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals(3000, restartDelay());
        helper.onError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        assertEquals(500, restartDelay());
        // After a busy error the recognizer is dropped until the restart, which 500 ms later opens
        // a new one.
        assertNull(helper.recognizer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(helper.recognizer); // the restart opened a new one
        helper.onError(SpeechRecognizer.ERROR_SERVER);
        assertEquals(1000, restartDelay());
        // Repeated client errors raise the delay from 1000 to 8000 ms after these fourteen.
        for (int i = 0; i < 14; i++) helper.onError(SpeechRecognizer.ERROR_CLIENT);
        assertEquals(8000, restartDelay());
        // A permission error ends the session. Only network and this error send a state event;
        // busy, server and client errors do not.
        helper.onError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertFalse(helper.listening);
        assertEquals(List.of("state network", "state noperm"), events);
    }

    @Test
    public void withoutARecognizerItIsUnavailable() {
        // With no recognition service installed, start reports "state unavailable" and does not
        // listen.
        helper.start("en-IN");
        assertFalse(helper.listening);
        assertEquals(List.of("state unavailable"), events);
    }
}
