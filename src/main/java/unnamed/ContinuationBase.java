/*
 * Base of the continuation frames: Kotlin's own ContinuationImpl, whose resumeWith runs
 * invokeSuspend and hands a result that is not COROUTINE_SUSPENDED to the completion.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public abstract class ContinuationBase extends ContinuationImpl {
    public ContinuationBase(Continuation continuation) {
        super(continuation);
    }
}
