package androidx.coordinatorlayout;

public abstract class R$styleable {
    public static final int[] CoordinatorLayout;
    public static final int[] CoordinatorLayout_Layout;
    public static final int CoordinatorLayout_keylines = 0;
    public static final int CoordinatorLayout_statusBarBackground = 1;
    public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
    public static final int CoordinatorLayout_Layout_layout_anchor = 1;
    public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    public static final int CoordinatorLayout_Layout_layout_behavior = 3;
    public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
    public static final int CoordinatorLayout_Layout_layout_keyline = 6;

    static {
        // Styleable indices are positions in these arrays, so element order must stay fixed.
        int[] attrs = new int[]{2130969095, 2130969415};
        CoordinatorLayout = attrs;
        attrs = new int[]{16842931, 2130969106, 2130969107, 2130969108, 2130969153, 2130969162, 2130969163};
        CoordinatorLayout_Layout = attrs;
    }
}
