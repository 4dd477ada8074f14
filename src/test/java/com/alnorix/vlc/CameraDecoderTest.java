/*
 * Drives the camera decoder through Robolectric's camera2 shadows, with CameraStandIn installed as
 * the device camera and CAMERA granted before each test. Tests feed it luma rows built from
 * Signal's transmitter pattern and pump AndroidHost until a message or camera state appears. They
 * cover UID detection and the exposure set on the repeating request. They also cover CAMERA_ANY
 * turning from the front to the back camera after a spell without a UID, and fatal errors on
 * unusable cameras with their thread ended. Finally, they check the permits left in cameraLock
 * after a disconnect.
 */
package com.alnorix.vlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.HandlerThread;

import com.alnorix.vlc.VlcDecoder.MsgWhat;
import com.alnorix.vlc.VlcDecoder.VlcDecoderSource;

import io.dradavex.vlcapp.stubs.AndroidHost;
import io.dradavex.vlcapp.stubs.CameraStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class CameraDecoderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost android = new AndroidHost(app);
    private final Signal.Messages messages = new Signal.Messages();
    /**
     * Count of images shown so far; showNext uses it so the transmitter pattern runs on across
     * images instead of restarting in each one.
     */
    private int shown;

    @Before
    public void addCameras() {
        CameraStandIn.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Shows the next image of a transmitter repeating uid (dark when uid is NO_UID); false while no session runs. */
    private boolean showNext(int uid) {
        int height = CameraStandIn.height();
        byte[] rows = new byte[height];
        // Each row covers a quarter of a Signal slot, counted across images. With a height of 480,
        // image 2's first row is overall row 960, which is slot 240. High slots give luma 200,
        // while low slots and dark images give 30.
        for (int row = 0; row < height; row++)
            rows[row] = (byte) (uid != TxUid3Decoder.NO_UID && Signal.high(uid, (shown * height + row) / 4) ? 200 : 30);
        shown++;
        // shown advances even when no session takes the image, so the pattern keeps moving while a
        // test waits.
        return height > 0 && CameraStandIn.show(rows);
    }

    /** Adds camera "0" at the back as a legacy camera, whose exposure can't be set by hand. */
    private void addLegacyBackCamera() {
        CameraCharacteristics legacy = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(legacy).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(legacy).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        // Reuses id "0", which the last test removes first, so the factory sees a back camera
        // again.
        cameras().addCamera("0", legacy);
    }

    private ShadowCameraManager cameras() {
        return shadowOf(app.getSystemService(CameraManager.class));
    }

    private static long cameraThreads() {
        // Counts live threads named CameraThread, so a test can check that a failed decoder ended
        // its thread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("CameraThread")).count();
    }

    /**
     * Reads a private field of TxUid3CameraDecoder by its declared name; getDeclaredField throws
     * if the name no longer matches.
     */
    private static Object field(TxUid3CameraDecoder decoder, String name) throws ReflectiveOperationException {
        Field field = TxUid3CameraDecoder.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(decoder);
    }

    @Test
    public void cameraFramesGiveTheUid() {
        // The device pads each luma row; the native decoder gets the rows without it.
        CameraStandIn.rowPadding = 64;
        VlcDecoder decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_BACK, app, messages.handler);
        decoder.start();
        // showNext runs on every polling pass, so images keep arriving until the UID message is
        // seen.
        android.idleUntil(() -> showNext(0x0A0BFF) && messages.count(MsgWhat.UID) > 0);
        // The native 30 frames a second give each frame 1/30 s of exposure.
        assertEquals(Long.valueOf(33_333_333L), CameraStandIn.repeatingRequest().get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        decoder.stop();
        android.idleUntil(() -> messages.count(MsgWhat.STOPPED) > 0);

        // No LOST is expected, because the decoder is stopped as soon as the UID arrives and no
        // more images follow.
        assertEquals(Arrays.asList(MsgWhat.STARTED.value, MsgWhat.UID.value, MsgWhat.STOPPED.value), messages.what);
        assertEquals(VlcDecoderSource.CAMERA_BACK, messages.obj.get(0));
        assertArrayEquals(new byte[]{0x0A, 0x0B, (byte) 0xFF}, (byte[]) messages.obj.get(1));
    }

    @Test
    public void anyCameraChangesToTheOtherAfterItsTimer() {
        TxUid3CameraDecoder decoder = (TxUid3CameraDecoder) VlcDecoderFactory.getDecoder(
                VlcDecoderSource.CAMERA_ANY, app, messages.handler);
        decoder.start();
        // CAMERA_ANY opens the front camera first; height turns positive once its session runs.
        android.idleUntil(() -> CameraStandIn.height() > 0);
        assertEquals("CameraFront", decoder.getLibraryName());

        // Dark frames: after four seconds without a UID the decoder turns to the other camera.
        android.idleUntil(() -> showNext(TxUid3Decoder.NO_UID) && decoder.getLibraryName().equals("CameraBack"));
        // After the switch, the back camera needs its own session before images can reach it.
        android.idleUntil(() -> CameraStandIn.height() > 0);

        assertEquals("CameraBack", decoder.getLibraryName());
        // The switch sends no message of its own, so only STARTED has been seen.
        assertEquals(Arrays.asList(MsgWhat.STARTED.value), messages.what);
        decoder.stop();
        android.idleUntil(() -> messages.count(MsgWhat.STOPPED) > 0);
    }

    @Test
    public void aCameraThatCannotBeUsedEndsInAFatalErrorAndIsReleased() {
        // The back camera is gone by the time the decoder opens it.
        long threads = cameraThreads();
        Signal.Messages removed = new Signal.Messages();
        VlcDecoder openFails = VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_BACK, app, removed.handler);
        // The factory call above still found camera 0; removing it afterwards makes the open in
        // start() fail.
        cameras().removeCamera("0");
        openFails.start();
        android.idle();
        // A failed open reports only ERROR, with no STARTED before it.
        assertEquals(Arrays.asList(MsgWhat.ERROR.value), removed.what);
        // The thread count is back to its earlier value, so the failure also ended the camera
        // thread.
        assertEquals(threads, cameraThreads());

        // The device's profile offers the back camera, but it is legacy.
        addLegacyBackCamera();
        Signal.Messages legacy = new Signal.Messages();
        VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_BACK, app, legacy.handler).start();
        android.idle();
        assertEquals(Arrays.asList(MsgWhat.ERROR.value), legacy.what);
        // A back camera the profile offers but whose exposure can't be set by hand is a fatal
        // error.
        assertTrue(((VlcDecoderError) legacy.obj.get(0)).fatalError);

        // Any camera runs on the front one, then can't turn to the legacy back one.
        VlcDecoder any = VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_ANY, app, messages.handler);
        any.start();
        // Dark images keep arriving so the timer runs out and the decoder tries the legacy back
        // camera.
        android.idleUntil(() -> {
            showNext(TxUid3Decoder.NO_UID);
            return messages.count(MsgWhat.ERROR) > 0;
        });
        // The front camera started, then the failed switch ended the run with a fatal ERROR and no
        // STOPPED.
        assertEquals(Arrays.asList(MsgWhat.STARTED.value, MsgWhat.ERROR.value), messages.what);
        assertTrue(((VlcDecoderError) messages.obj.get(1)).fatalError);
    }

    @Test
    public void aDisconnectedCameraLeavesOneOpeningPermit() throws Exception {
        TxUid3CameraDecoder decoder = (TxUid3CameraDecoder) VlcDecoderFactory.getDecoder(
                VlcDecoderSource.CAMERA_BACK, app, messages.handler);
        decoder.start();
        android.idleUntil(() -> CameraStandIn.height() > 0);
        // Another app takes the camera: onDisconnected, then the onClosed that its close brings.
        cameras().triggerDisconnect();
        // The camera callbacks run on the decoder's own cameraThread looper rather than the main
        // one, so that looper is idled to deliver them.
        shadowOf(((HandlerThread) field(decoder, "cameraThread")).getLooper()).idle();

        // Exactly one permit: the disconnect and the close that follows it must release the lock
        // once between them, since two releases would leave two permits.
        assertEquals(1, ((Semaphore) field(decoder, "cameraLock")).availablePermits());
        decoder.stop();
    }
}
