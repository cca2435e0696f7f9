/*
 * Image origins, each carrying a fixed integer code: camera 0, gallery 1.
 */
package unnamed;

public enum ImageSource {
    CAMERA(0),
    GALLERY(1);

    public static final CharSequenceFilter Companion = new CharSequenceFilter();
    public final int code;

    ImageSource(int code) {
        this.code = code;
    }
}
