package androidx.camera.core;

/** The app's string concatenation helpers (R8 merged them into this library-named class). */
public final class ImageAnalysis$$ExternalSyntheticLambda1 {

    public static String m(String a, String b) {
        return a + b;
    }

    public static String m(int i, String s) {
        return s + i;
    }
}
