/*
 * Holds the state of a suspended clear call: invokeSuspend stores the resumed value, sets the sign
 * bit of label, and calls registrar.clear again with a null first argument and this object as
 * continuation.
 */
package unnamed;

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApiRegistrar;

import kotlin.coroutines.Continuation;

// Kotlin-emitted coroutine continuation
public final class ClearContinuation extends ContinuationBase {
   public final SharedPreferencesAsyncApiRegistrar registrar;
   public int label;
   public Object result;

   public ClearContinuation(SharedPreferencesAsyncApiRegistrar registrar, Continuation continuation) {
      super(continuation);
      this.registrar = registrar;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label = this.label | Integer.MIN_VALUE;
      return this.registrar.clear(null, this);
   }
}
