// Stand-in for mlkit common's ExecutorSelector (mlkit common stays off the class path: its registration class
// is a stand-in): Lock only takes it from the container and passes it on.
package com.google.mlkit.common.sdkinternal;

public class ExecutorSelector {
}
