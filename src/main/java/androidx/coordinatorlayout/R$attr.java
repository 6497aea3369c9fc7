package androidx.coordinatorlayout;

// The library's R$attr members that its classes read at run time, with the ids aapt gives the app.
public final class R$attr {
    public static int coordinatorLayoutStyle = com.lmwd.nt.R.attr.coordinatorLayoutStyle;
}
