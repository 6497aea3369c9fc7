// Stand-in for mlkit common's RemoteModelManager.RemoteModelManagerRegistration: Lock names it by its binary
// name (javac accepts that only for a top-level source class) and builds it from one provider.
package com.google.mlkit.common.model;

import com.google.firebase.inject.Provider;

public class RemoteModelManager$RemoteModelManagerRegistration {
    public final Provider<?> provider;

    public RemoteModelManager$RemoteModelManagerRegistration(Provider<?> provider) {
        this.provider = provider;
    }
}
