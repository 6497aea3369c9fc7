package androidx.coordinatorlayout;

// The library's R$style members that its classes read at run time, with the ids aapt gives the app.
public final class R$style {
    public static int Widget_Support_CoordinatorLayout = com.lmwd.nt.R.style.Widget_Support_CoordinatorLayout;
}
