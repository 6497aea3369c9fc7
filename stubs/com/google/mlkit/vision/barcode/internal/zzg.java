// Stand-in for the R8-renamed barcode internal zzg (no served artifact has it): the component Lock builds
// from the container's zzi, ExecutorSelector and MlKitContext.
package com.google.mlkit.vision.barcode.internal;

import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitContext;

public class zzg {
    public final zzi zzi;
    public final ExecutorSelector executorSelector;
    public final MlKitContext mlKitContext;

    public zzg(zzi zzi, ExecutorSelector executorSelector, MlKitContext mlKitContext) {
        this.zzi = zzi;
        this.executorSelector = executorSelector;
        this.mlKitContext = mlKitContext;
    }
}
