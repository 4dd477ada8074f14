package com.alnorix.vlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.alnorix.vlc.VlcDecoder.MsgWhat;
import com.alnorix.vlc.VlcDecoder.VlcDecoderSource;

import io.dradavex.vlcapp.stubs.AndroidHost;
import io.dradavex.vlcapp.stubs.CameraStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraDecoderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost android = new AndroidHost(app);
    private final Signal.Messages messages = new Signal.Messages();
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
        for (int row = 0; row < height; row++)
            rows[row] = (byte) (uid != TxUid3Decoder.NO_UID && Signal.high(uid, (shown * height + row) / 4) ? 200 : 30);
        shown++;
        return height > 0 && CameraStandIn.show(rows);
    }

    @Test
    public void cameraFramesGiveTheUid() {
        VlcDecoder decoder = VlcDecoderFactory.getDecoder(VlcDecoderSource.CAMERA_BACK, app, messages.handler);
        decoder.start();
        android.idleUntil(() -> showNext(0x0A0BFF) && messages.count(MsgWhat.UID) > 0);
        decoder.stop();
        android.idleUntil(() -> messages.count(MsgWhat.STOPPED) > 0);

        assertEquals(Arrays.asList(MsgWhat.STARTED.value, MsgWhat.UID.value, MsgWhat.STOPPED.value), messages.what);
        assertEquals(VlcDecoderSource.CAMERA_BACK, messages.obj.get(0));
        assertArrayEquals(new byte[]{0x0A, 0x0B, (byte) 0xFF}, (byte[]) messages.obj.get(1));
    }

    @Test
    public void anyCameraChangesToTheOtherAfterItsTimer() {
        TxUid3CameraDecoder decoder = (TxUid3CameraDecoder) VlcDecoderFactory.getDecoder(
                VlcDecoderSource.CAMERA_ANY, app, messages.handler);
        decoder.start();
        android.idleUntil(() -> CameraStandIn.height() > 0);
        assertEquals("CameraFront", decoder.getLibraryName());

        // Dark frames: after four seconds without a UID the decoder turns to the other camera.
        android.idleUntil(() -> showNext(TxUid3Decoder.NO_UID) && decoder.getLibraryName().equals("CameraBack"));
        android.idleUntil(() -> CameraStandIn.height() > 0);

        assertEquals("CameraBack", decoder.getLibraryName());
        assertEquals(Arrays.asList(MsgWhat.STARTED.value), messages.what);
        decoder.stop();
        android.idleUntil(() -> messages.count(MsgWhat.STOPPED) > 0);
    }
}
