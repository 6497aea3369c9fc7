// Stand-in for firebase-components' inject.Provider (firebase-components stays off the class path): what
// RestrictedComponentContainer.getProvider hands out, resolved when get() is called.
package com.google.firebase.inject;

public interface Provider<T> {
    T get();
}
