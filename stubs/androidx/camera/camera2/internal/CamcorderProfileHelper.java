// Stand-in for camera-camera2's CamcorderProfileHelper: the served camera-camera2 needs camera-core, which
// stays off the class path (its Quirks is a stand-in too), so Lock's interface is written here from Lock.
package androidx.camera.camera2.internal;

import android.media.CamcorderProfile;

public interface CamcorderProfileHelper {
    boolean hasProfile(int cameraId, int quality);

    CamcorderProfile get(int cameraId, int quality);
}
