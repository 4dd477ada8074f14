package io.dradavex.vlcapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import io.dradavex.vlcapp.BackgroundCameraModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: runs the app under Robolectric, playing only the hosts' parts. Android runs the
 * application and its service; React Native creates the module from MainApplication's packages,
 * and its JS side calls the module as the app's screen does and prints each event; the microphone
 * plays a raw 16-bit little-endian mono PCM file (-Dpcm=FILE), repeated for two seconds of sound,
 * then silence; or the device gets a front and a back camera (CameraStandIn) that show a file of
 * row levels (-Drows=FILE: one byte per image row, frame after frame), repeated for 60 images,
 * then darkness. -Dsource=AUTO|CAMERA_FRONT|CAMERA_BACK calls changeCamera first; without it,
 * start(). Each notification posted and each JS event is printed.
 *
 *     mvn -q -B test -Dtest=Start -Dpcm=stubs/uid.pcm
 *     mvn -q -B test -Dtest=Start -Drows=stubs/uid.rows -Dsource=CAMERA_BACK
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost android = new AndroidHost(app);
    private final Map<Integer, Notification> shown = new HashMap<>();
    private byte[] rows;
    private int rowsShown;

    @Test
    public void run() throws Exception {
        String pcm = System.getProperty("pcm");
        if (pcm != null) {
            ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(Paths.get(pcm))).order(ByteOrder.LITTLE_ENDIAN);
            short[] samples = new short[bytes.remaining() / 2];
            bytes.asShortBuffer().get(samples);
            ShadowAudioRecord.setSourceProvider(record -> new Microphone(samples));
        }
        String rowsFile = System.getProperty("rows");
        if (rowsFile != null) {
            rows = Files.readAllBytes(Paths.get(rowsFile));
            CameraStandIn.install(app);
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }

        JsSide js = new JsSide(app, System.out);
        BackgroundCameraModule module = (BackgroundCameraModule) js.module("BackgroundCameraModule");
        System.out.println("JS started(): " + module.started());
        String source = System.getProperty("source");
        if (source != null)
            module.changeCamera(source);
        else
            module.start();
        runFor(3000);
        System.out.println("JS started(): " + module.started());
        module.stop();
        runFor(500);
        System.out.println("JS started(): " + module.started());
    }

    private void runFor(int millis) throws InterruptedException {
        for (int waited = 0; waited < millis; waited += 5) {
            android.idle();
            showImage();
            printNewNotifications();
            Thread.sleep(5);
        }
    }

    /** The next image's rows from the file, for the first 60 images (two seconds), then darkness. */
    private void showImage() {
        int height = CameraStandIn.height();
        if (rows == null || rows.length == 0 || height == 0)
            return;
        byte[] image = new byte[height];
        for (int row = 0; row < height; row++, rowsShown++)
            image[row] = rowsShown < 60 * height ? rows[rowsShown % rows.length] : 0;
        CameraStandIn.show(image);
    }

    private void printNewNotifications() {
        for (StatusBarNotification posted : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (shown.put(posted.getId(), notification) == notification)
                continue;
            StringBuilder line = new StringBuilder("notification " + posted.getId()
                    + ": title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ", actions=[");
            if (notification.actions != null)
                for (Notification.Action action : notification.actions)
                    line.append(action.title);
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println(line.append("], opens=").append(opens.getDataString()));
        }
    }

    /** Plays the samples over and over for two seconds of sound, then silence. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final short[] samples;
        private int played;

        Microphone(short[] samples) {
            this.samples = samples;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++, played++)
                data[offset + i] = played < 2 * 44100 && samples.length > 0 ? samples[played % samples.length] : 0;
            return size;
        }
    }
}
