// Stand-in for mlkit common's MlKitContext (mlkit common stays off the class path): Lock only takes it from
// the container and passes it on.
package com.google.mlkit.common.sdkinternal;

public class MlKitContext {
}
