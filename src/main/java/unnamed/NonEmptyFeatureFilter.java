/*
 * Predicate on sidecar display features, shared as nonEmpty; invoke casts its argument and returns
 * true when the bounds have nonzero width or nonzero height.
 */
package unnamed;

import androidx.window.sidecar.SidecarDisplayFeature;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class NonEmptyFeatureFilter extends Lambda<Object>
        implements Function1<Object, Object> {
    public static final NonEmptyFeatureFilter nonEmpty;

    static {
        nonEmpty = new NonEmptyFeatureFilter(1);
    }

    public NonEmptyFeatureFilter(int arity) {
        super(arity);
    }

    public final Boolean isNonEmpty(SidecarDisplayFeature feature) {
        // A rect of width 0 and height 100 still passes.
        return feature.getRect().width() != 0 || feature.getRect().height() != 0;
    }

    @Override
    public final Object invoke(Object object) {
        return this.isNonEmpty((SidecarDisplayFeature) object);
    }

}
