package androidx.coordinatorlayout;

// Empty on purpose: the library's class files name R$styleable/R$attr/R$style as members of R, and javac
// cannot compile their top-level sources next to a user of CoordinatorLayout unless R exists.
public final class R {
}
