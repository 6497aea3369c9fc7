package androidx.collection.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static android.media.CamcorderProfile.QUALITY_HIGH;
import static android.media.CamcorderProfile.QUALITY_LOW;

import android.media.CamcorderProfile;

import androidx.camera.camera2.internal.CamcorderProfileHelper;
import androidx.camera.core.impl.Quirks;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.gms.dynamite.zze;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.RestrictedComponentContainer;
import com.google.mlkit.common.model.RemoteModelManager$RemoteModelManagerRegistration;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.internal.zzg;
import com.google.mlkit.vision.barcode.internal.zzi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private static Object create(int id, RestrictedComponentContainer container) {
        ComponentFactory<?> factory = new Lock(id);
        return factory.create(container);
    }

    @Test
    public void componentFactoryBuildsFromTheContainer() {
        RestrictedComponentContainer container = new RestrictedComponentContainer();
        Object first = create(15, container), second = create(15, container);
        zze dynamite = new zze();
        container.add(zze.class, dynamite); // after create(15): the provider resolves it only when asked
        assertSame(dynamite, ((RemoteModelManager$RemoteModelManagerRegistration) first).provider.get());

        Class<RemoteModelManager$RemoteModelManagerRegistration> type = RemoteModelManager$RemoteModelManagerRegistration.class;
        container.add(type, type.cast(first)).add(type, type.cast(second));
        Quirks quirks = (Quirks) create(14, container);
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(quirks.getAll(type)));

        zzi options = new zzi();
        ExecutorSelector selector = new ExecutorSelector();
        MlKitContext context = new MlKitContext();
        container.add(zzi.class, options).add(ExecutorSelector.class, selector).add(MlKitContext.class, context);
        zzg scanner = (zzg) create(7, container);
        assertSame(options, scanner.zzi);
        assertSame(selector, scanner.executorSelector);
        assertSame(context, scanner.mlKitContext);
    }

    @Test
    public void executorFactoryRunsTasks() throws Exception {
        Factory<?> factory = new Lock(0);
        Executor executor = (Executor) factory.get();
        CountDownLatch ran = new CountDownLatch(1);
        executor.execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void viewModelFactoryGivesFragmentManagerViewModel() {
        ViewModel model = new ViewModelProvider(new ViewModelStore(), new Lock(0)).get(ViewModel.class);
        assertEquals("androidx.fragment.app.FragmentManagerViewModel", model.getClass().getName());
    }

    @Test
    public void camcorderHelperAnswersAsTheFramework() {
        ShadowCamcorderProfile.addProfile(0, QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, 1, 2, 2, 8000000, 30, 1920, 1080, 3, 96000, 48000, 2));
        CamcorderProfileHelper helper = new Lock(0);
        assertTrue(helper.hasProfile(0, QUALITY_HIGH));
        assertEquals(CamcorderProfile.hasProfile(0, QUALITY_LOW), helper.hasProfile(0, QUALITY_LOW));
        assertSame(CamcorderProfile.get(0, QUALITY_HIGH), helper.get(0, QUALITY_HIGH));
    }
}
