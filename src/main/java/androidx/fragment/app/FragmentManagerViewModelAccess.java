// Own glue, not library code: fragment's FragmentManagerViewModel and its constructor are package-private, so
// Lock (androidx.collection.internal) creates it through this class in the same package.
package androidx.fragment.app;

import androidx.lifecycle.ViewModel;

public final class FragmentManagerViewModelAccess {
    public static ViewModel create(boolean stateAutomaticallySaved) {
        return new FragmentManagerViewModel(stateAutomaticallySaved);
    }
}
