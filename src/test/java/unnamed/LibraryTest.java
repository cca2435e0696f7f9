/*
 * Checks small library pieces under Robolectric: the sidecar display-feature filters,
 * EventLogger's hand-off to its LogOutput, and continuation frames that re-enter their call when
 * resumed. The frame test runs shared-preferences get-all, clear and get-all again through one
 * registrar, and then resumes a DelegatingContinuation. Each completion is collected in order, so
 * the list shows both the values and the sequence.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.preference.PreferenceManager;

import androidx.window.sidecar.SidecarDisplayFeature;

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApiRegistrar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * A sidecar feature of the given type and bounds, returned as Object.
     */
    private static Object feature(int type, Rect rect) {
        SidecarDisplayFeature feature = new SidecarDisplayFeature();
        feature.setType(type);
        feature.setRect(rect);
        return feature;
    }

    @Test
    public void displayFeatureFiltersKeepFoldsHingesAndNonEmptyBounds() {
        // Fold and hinge pass even with an empty Rect, so this filter looks only at the type.
        assertEquals(true, DisplayFeatureFilter.INSTANCE.invoke(
                feature(SidecarDisplayFeature.TYPE_FOLD, new Rect())));
        assertEquals(true, DisplayFeatureFilter.INSTANCE.invoke(
                feature(SidecarDisplayFeature.TYPE_HINGE, new Rect())));
        // A type other than the fold and hinge constants is rejected.
        assertEquals(false, DisplayFeatureFilter.INSTANCE.invoke(feature(3, new Rect())));
        // A zero-width rect 100 high still passes, while (5,5,5,5), zero in both directions,
        // fails.
        assertEquals(true,
                NonEmptyFeatureFilter.nonEmpty.invoke(feature(1, new Rect(0, 0, 0, 100))));
        assertEquals(false,
                NonEmptyFeatureFilter.nonEmpty.invoke(feature(1, new Rect(5, 5, 5, 5))));
    }

    @Test
    public void eventLoggerWritesTheMessageAtItsLevel() {
        List<String> lines = new ArrayList<>();
        // The Log.WARN priority reaches the sink as the WARN level, with the event's message
        // unchanged.
        new EventLogger((level, message) -> lines.add(level + " " + message))
                .log(android.util.Log.WARN, new LogEvent("paper low"));
        assertEquals(List.of("WARN paper low"), lines);
    }

    @Test
    public void framesReenterTheirCallOnResume() {
        List<Object> completed = new ArrayList<>();
        Continuation<Object> completion = new Continuation<Object>() {
            public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            public void resumeWith(Object result) { completed.add(result); }
        };
        // commit writes synchronously, so "table" is stored before the frames read it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("table", "4").commit();
        SharedPreferencesAsyncApiRegistrar registrar =
                new SharedPreferencesAsyncApiRegistrar(RuntimeEnvironment.getApplication());

        // The first get-all completes with {table=4}, clear completes with Unit, and the second
        // get-all gives an empty map, showing that the clear reached the same store.
        new ResumeGetAll(registrar, completion).resumeWith(Unit.INSTANCE);
        new ClearContinuation(registrar, completion).resumeWith(Unit.INSTANCE);
        new ResumeGetAll(registrar, completion).resumeWith(Unit.INSTANCE);
        // The operation returns the frame's own result field, so resuming with "printed" completes
        // with that same value.
        DelegatingContinuation frame = new DelegatingContinuation(
                (argument, continuation) -> ((DelegatingContinuation) continuation).result, completion);
        frame.resumeWith("printed");
        assertEquals(List.of(Map.of("table", "4"), Unit.INSTANCE, Map.of(), "printed"), completed);
        // Once the single resume has completed, the label is expected to be negative.
        assertTrue(frame.label < 0);
    }
}
