package androidx.collection.internal;

import android.media.CamcorderProfile;

import androidx.camera.camera2.internal.CamcorderProfileHelper;
import androidx.camera.core.impl.Quirks;
import androidx.fragment.app.FragmentManagerViewModelAccess;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.MutableCreationExtras;

import com.google.android.datatransport.runtime.SafeLoggingExecutor;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.gms.dynamite.zze;
import com.google.android.material.shape.MarkerEdgeTreatment;
import com.google.android.material.shape.ShapePath;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.RestrictedComponentContainer;
import com.google.mlkit.common.model.RemoteModelManager$RemoteModelManagerRegistration;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.internal.zzg;
import com.google.mlkit.vision.barcode.internal.zzi;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Serves several factory interfaces at once; which component create(container) builds is chosen by
 * $r8$classId.
 */
public class Lock implements CamcorderProfileHelper, ViewModelProvider.Factory, Factory, ComponentFactory {
    public final int $r8$classId;

    public Lock(int classId) {
        this.$r8$classId = classId;
    }

    // Which component is built depends on the class id given at construction.
    @Override
    public Object create(RestrictedComponentContainer container) {
        switch(this.$r8$classId) {
            case 14:
                Set registrations = container.setOf(RemoteModelManager$RemoteModelManagerRegistration.class);
                return new Quirks(registrations);
            case 15:
                // The registration gets a provider for zze, so resolving zze is deferred until the
                // provider is asked.
                return new RemoteModelManager$RemoteModelManagerRegistration(container.getProvider(zze.class));
            default:
                // Any id other than 14 or 15 lands here.
                return new zzg((zzi)container.get(zzi.class), (ExecutorSelector)container.get(ExecutorSelector.class), (MlKitContext)container.get(MlKitContext.class));
        }
    }

    public boolean forceIntersection() {
        // True only when this object is a MarkerEdgeTreatment instance.
        return ((Object) this) instanceof MarkerEdgeTreatment;
    }

    @Override
    public Object get() {
        // Each call makes a fresh single-thread executor, so tasks run in submission order within
        // one returned executor only.
        Executor executor = Executors.newSingleThreadExecutor();
        return new SafeLoggingExecutor(executor);
    }

    public void getEdgePath(float length, float center, float interpolation, ShapePath shapePath) {
        // Always a straight edge to (length, 0); center and interpolation are ignored.
        shapePath.lineTo(length, 0.0F);
    }

    @Override
    public boolean hasProfile(int cameraId, int quality) {
        return CamcorderProfile.hasProfile(cameraId, quality);
    }

    public boolean isPrecomputedText(CharSequence text) {
        return false;
    }

    @Override
    public CamcorderProfile get(int cameraId, int quality) {
        return CamcorderProfile.get(cameraId, quality);
    }

    @Override
    public ViewModel create(Class modelClass) {
        // modelClass is ignored, so the returned model is never of the requested class unless that
        // is FragmentManagerViewModel.
        return FragmentManagerViewModelAccess.create(true);
    }

    @Override
    public ViewModel create(Class modelClass, androidx.lifecycle.viewmodel.CreationExtras extras) {
        return this.create(modelClass);
    }
}
