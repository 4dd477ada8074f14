/*
 * Checks which decoder VlcDecoderFactory returns for a requested source, and what it reports when
 * none fits. Permissions are set through grantOnly, and cameras come from CameraStandIn or from a
 * Build manufacturer and model matched against DeviceCameraProfiles. When no decoder can be given,
 * the factory returns null, and its ERROR is read only after idling the main looper.
 */
package com.alnorix.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.alnorix.vlc.VlcDecoder.MsgWhat;
import com.alnorix.vlc.VlcDecoder.VlcDecoderSource;

import io.dradavex.vlcapp.stubs.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

/** Which decoder the factory gives, from the permissions and the device's camera profiles. */
@RunWith(RobolectricTestRunner.class)
public class SourceChoiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Signal.Messages messages = new Signal.Messages();

    /** Leaves only these of the manifest's permissions granted. */
    private void grantOnly(String... permissions) {
        // Replaces the manifest's requested list with exactly these permissions; an empty call
        // leaves the app requesting none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = permissions;
        shadowOf(app).grantPermissions(permissions);
    }

    @Test
    public void autoPrefersBothCamerasThenTheMicrophone() {
        CameraStandIn.install(app);
        grantOnly(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        TxUid3Decoder withCameras = (TxUid3Decoder) VlcDecoderFactory.getDecoder(VlcDecoderSource.AUTO, app, messages.handler);
        // CAMERA is dropped while the cameras stay installed, so only the permission decides that
        // AUTO falls back to AUDIO.
        grantOnly(Manifest.permission.RECORD_AUDIO);
        TxUid3Decoder withoutCameraPermission = (TxUid3Decoder) VlcDecoderFactory.getDecoder(VlcDecoderSource.AUTO, app, messages.handler);

        assertEquals(VlcDecoderSource.CAMERA_ANY, withCameras.getSource());
        assertEquals(VlcDecoderSource.AUDIO, withoutCameraPermission.getSource());
    }

    @Test
    public void withoutAnyPermissionThereIsOneFatalPermissionError() {
        CameraStandIn.install(app);
        grantOnly();

        // With no permission at all, there is no decoder to give, and just one ERROR follows.
        assertNull(VlcDecoderFactory.getDecoder(VlcDecoderSource.AUTO, app, messages.handler));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(MsgWhat.ERROR.value), messages.what);
        VlcDecoderError error = (VlcDecoderError) messages.obj.get(0);
        assertEquals(VlcDecoderError.ERROR_PERMISSION_MISSING, error.errorType);
        assertTrue(error.fatalError);
    }

    @Test
    public void aCameraTheDeviceDoesNotOfferIsADecoderError() {
        // CameraStandIn is not installed in this test, so the factory has no back camera to use.
        assertNull(VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_BACK, app, messages.handler));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(MsgWhat.ERROR.value), messages.what);
        // A camera the device lacks counts as ERROR_DECODER, not as a permission error.
        assertEquals(VlcDecoderError.ERROR_DECODER, ((VlcDecoderError) messages.obj.get(0)).errorType);
    }

    @Test
    public void deviceProfilesMatchTheLongestListedModelFirst() {
        // ShadowBuild sets the manufacturer and model that DeviceCameraProfiles matches against.
        ShadowBuild.setManufacturer("LGE");
        ShadowBuild.setModel("Nexus 5X");
        DeviceCameraProfiles.CameraProfile back = DeviceCameraProfiles.forSource(VlcDecoderSource.CAMERA_BACK);
        assertEquals(731, back.focalX);
        assertEquals(597, back.focalY);
        assertEquals(-0.3f, back.skew, 0f);

        ShadowBuild.setManufacturer("Acme");
        // An unlisted manufacturer and model give no front profile, so the front camera drops out
        // of the compatible list, leaving only AUDIO.
        ShadowBuild.setModel("Phone 1");
        assertNull(DeviceCameraProfiles.forSource(VlcDecoderSource.CAMERA_FRONT));
        assertFalse(VlcDecoderFactory.getCompatibleDecoders(app).contains(VlcDecoderSource.CAMERA_FRONT));
        // toArray compares contents in order, whatever collection type getCompatibleDecoders
        // returns.
        assertEquals(Arrays.asList(VlcDecoderSource.AUDIO), Arrays.asList(VlcDecoderFactory.getCompatibleDecoders(app).toArray()));
    }
}
