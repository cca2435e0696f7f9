/*
 * Base of the lambda classes: a Kotlin Lambda of the given arity.
 */
package unnamed;

import kotlin.jvm.internal.Lambda;

public abstract class gk extends Lambda<Object> {
    public gk(int arity) {
        super(arity);
    }
}
