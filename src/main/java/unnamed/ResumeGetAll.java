/*
 * Continuation frame for a suspending getAll call on the shared-preferences registrar.
 * invokeSuspend stores the resumed value, sets the sign bit of label while keeping its low bits,
 * and re-enters registrar.getAll with this same frame.
 */
package unnamed;

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApiRegistrar;

import kotlin.coroutines.Continuation;

public final class ResumeGetAll extends ContinuationBase {
    public Object result;
    public int label;
    public PendingState pendingCall;

    public final SharedPreferencesAsyncApiRegistrar registrar;

    public ResumeGetAll(SharedPreferencesAsyncApiRegistrar sharedPreferencesAsyncApiRegistrar,
                 Continuation continuation) {
        super(continuation);
        this.registrar = sharedPreferencesAsyncApiRegistrar;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.registrar.getAll(null, this);
    }
}
