// Stand-in for transport-runtime's dagger Factory: transport-runtime stays off the class path because its
// SafeLoggingExecutor is a stand-in (not accessible there). Lock implements get().
package com.google.android.datatransport.runtime.dagger.internal;

public interface Factory<T> {
    T get();
}
