/*
 * Exercises BackgroundCameraModule as JS would call it, with the module obtained by name from
 * JsSide. AndroidHost runs the service for each intent the module starts and idles the main looper
 * between them. Events sent to JS are collected as strings in js.events, and notifications are
 * read from the NotificationManager shadow. Each test is followed by a stop and an idle, so no
 * running service or decoder carries into the next test. The tests cover start, stop from the
 * module or the notification's action, the foreground rule on a stop, sticky restarts, camera
 * changes kept in shared preferences, and UID notifications.
 */
package io.dradavex.vlcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

import com.alnorix.vlc.Signal;
import com.facebook.react.bridge.ReactMethod;

import io.dradavex.vlcapp.stubs.AndroidHost;
import io.dradavex.vlcapp.stubs.CameraStandIn;
import io.dradavex.vlcapp.stubs.JsSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

/** The module's jobs, called as the JS side calls them, with the service run as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class ModuleJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JsSide js = new JsSide(app, null);
    private final AndroidHost android = new AndroidHost(app);
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private BackgroundCameraModule module;

    @Before
    public void createModule() throws Exception {
        // The module is looked up by its React name, as JS would do, and cast to reach its Java
        // methods.
        module = (BackgroundCameraModule) js.module("BackgroundCameraModule");
    }

    @After
    public void stopDecoder() {
        // Runs after every test, whether or not the module was started.
        module.stop();
        android.idle();
    }

    @Test
    public void startRunsTheDecoderInTheForeground() {
        module.start();
        // The decoder starts on its own threads, so started() is polled while the service commands
        // and the looper run.
        android.idleUntil(module::started);

        assertTrue(module.started());
        assertEquals(Arrays.asList("onServiceStatusChanged true"), js.events);
        Notification notification = notifications.getNotification(BackgroundCameraService.NOTIFICATION_ID);
        assertEquals("Light decoder running", notification.extras.getString(Notification.EXTRA_TITLE));
        // Nothing is stored for the camera source in this test, so the text is the automatic one.
        assertEquals("Source: automatic", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void withoutAnyDecoderTheServiceStopsAndNothingIsReported() {
        // With no permissions requested, the factory has no decoder to give, so the service stops
        // without a status event.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        module.start();
        android.idle();

        assertFalse(module.started());
        assertTrue(js.events.isEmpty());
    }

    @Test
    public void jsReadsTheStateSynchronously() throws Exception {
        // React Native hands JS the return value of blocking synchronous methods only.
        ReactMethod started = BackgroundCameraModule.class.getMethod("started").getAnnotation(ReactMethod.class);
        assertTrue(started.isBlockingSynchronousMethod());
    }

    @Test
    public void stopEndsTheDecoderFromTheModuleOrTheNotification() throws Exception {
        module.start();
        android.idleUntil(module::started);
        module.stop();
        android.idle();
        assertFalse(module.started());

        module.start();
        android.idleUntil(module::started);
        // Sends the Stop action's PendingIntent as a tap would; AndroidHost then delivers it to
        // the service.
        notifications.getNotification(BackgroundCameraService.NOTIFICATION_ID).actions[0].actionIntent.send();
        android.idle();

        assertFalse(module.started());
        // Each start reports true and each of the two stops reports false, in that order.
        assertEquals(Arrays.asList("onServiceStatusChanged true", "onServiceStatusChanged false",
                "onServiceStatusChanged true", "onServiceStatusChanged false"), js.events);
    }

    @Test
    public void aStopFromJsBringsTheServiceToTheForeground() {
        // JS stops with startForegroundService, so Android requires startForeground on this command.
        module.stop();
        // Builds the service from the intent stop() started and runs that one command outside
        // AndroidHost, so its foreground notification can be read before any destroy.
        BackgroundCameraService service = Robolectric.buildService(BackgroundCameraService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aStickyRestartWithoutAnIntentStartsNoDecoder() {
        BackgroundCameraService service = Robolectric.buildService(BackgroundCameraService.class).create().get();

        // A null intent, as a sticky restart brings, still returns START_STICKY but starts no
        // decoder.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertFalse(module.started());
    }

    @Test
    public void changeCameraRestartsTheDecoderOnTheStoredSource() {
        CameraStandIn.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        module.start();
        android.idleUntil(module::started);
        module.changeCamera("CAMERA_BACK");
        // Waits for three status events and a running back camera session.
        android.idleUntil(() -> js.events.size() == 3 && CameraStandIn.height() > 0);

        // The chosen source is kept under CAMERA_SOURCE in the VlcApp preferences, which the
        // restarted decoder starts from.
        assertEquals("CAMERA_BACK", app.getSharedPreferences("VlcApp", Context.MODE_PRIVATE).getString("CAMERA_SOURCE", null));
        // The restart reports the status itself, then the new decoder reports its start.
        assertEquals(Arrays.asList("onServiceStatusChanged true", "onServiceStatusChanged true",
                "onServiceStatusChanged true"), js.events);
        assertTrue(CameraStandIn.height() > 0);
        assertEquals("Source: back camera", notifications.getNotification(BackgroundCameraService.NOTIFICATION_ID)
                .extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aDetectedUidIsNotifiedAndSentToJs() {
        // Three light reads give the UID 0x0A0BFF, which reaches JS as uppercase hex with no
        // prefix.
        ShadowAudioRecord.setSourceProvider(record -> new Signal.Microphone(0x0A0BFF, 3));
        module.start();
        android.idleUntil(() -> js.events.contains("onDriverUidDetected 0A0BFF"));

        assertEquals(Arrays.asList("onServiceStatusChanged true", "onDriverUidDetected 0A0BFF"), js.events);
        // The UID notification is read under id 101.
        Notification notification = notifications.getNotification(101);
        assertEquals("UID detected", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping it opens a link that ends with the detected UID.
        assertEquals("lucibelvlc://root/0A0BFF", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }
}
