/*
 * A shared predicate on sidecar display features. invoke(Object) lets callers holding an untyped
 * object run the typed invoke, and its cast throws for any other argument type.
 */
package unnamed;

import androidx.window.sidecar.SidecarDisplayFeature;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Accepts sidecar display features of type fold (1) or hinge (2).
public final class DisplayFeatureFilter extends Lambda<Object>
      implements Function1<Object, Object> {
   public static final DisplayFeatureFilter INSTANCE = new DisplayFeatureFilter(1);

   public DisplayFeatureFilter(int arity) {
      super(arity);
   }

   public final Boolean invoke(SidecarDisplayFeature feature) {
      // Any other type code yields false.
      return feature.getType() == SidecarDisplayFeature.TYPE_FOLD
            || feature.getType() == SidecarDisplayFeature.TYPE_HINGE;
   }

   @Override
   public final Object invoke(Object feature) {
      return this.invoke((SidecarDisplayFeature) feature);
   }
}
