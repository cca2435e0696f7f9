/*
 * Stand-in for androidx.window's SidecarDisplayFeature, which a device vendor's sidecar library
 * provides: a display feature's type (1 fold, 2 hinge) and its bounds.
 */
package androidx.window.sidecar;

import android.graphics.Rect;

public final class SidecarDisplayFeature {
    public static final int TYPE_FOLD = 1;
    public static final int TYPE_HINGE = 2;

    private int type;
    private Rect rect = new Rect();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }
}
