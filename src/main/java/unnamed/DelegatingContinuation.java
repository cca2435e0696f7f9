/*
 * Holds resumption state for operation.execute: invokeSuspend stores the incoming result, sets the
 * sign bit of label, and re-enters execute with a null first argument and this object as
 * continuation.
 */
package unnamed;

import kotlin.coroutines.Continuation;

// Kotlin-emitted coroutine continuation
public final class DelegatingContinuation extends ContinuationBase {
   public int label;
   public Object result;
   public final SuspendingOperation operation;

   public DelegatingContinuation(SuspendingOperation operation, Continuation continuation) {
      super(continuation);
      this.operation = operation;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label = this.label | Integer.MIN_VALUE;
      return this.operation.execute(null, this);
   }
}
