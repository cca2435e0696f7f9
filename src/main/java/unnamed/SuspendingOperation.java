/*
 * A suspending call that DelegatingContinuation re-enters on resume.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public interface SuspendingOperation {
    Object execute(Object argument, Continuation continuation);
}
