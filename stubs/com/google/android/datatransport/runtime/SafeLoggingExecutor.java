// Stand-in for transport-runtime's SafeLoggingExecutor: the served class is package-private, so Lock cannot
// create it. Runs each task on the wrapped executor and logs a task's failure instead of letting it escape.
package com.google.android.datatransport.runtime;

import android.util.Log;

import java.util.concurrent.Executor;

public class SafeLoggingExecutor implements Executor {
    private final Executor delegate;

    public SafeLoggingExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable task) {
        delegate.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                Log.e("SafeLoggingExecutor", "task failed", e);
            }
        });
    }
}
