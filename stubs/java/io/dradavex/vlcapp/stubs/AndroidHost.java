package io.dradavex.vlcapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import io.dradavex.vlcapp.BackgroundCameraService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * Stand-in for Android's part in running the app's service: each service intent the app starts
 * is run through Robolectric.buildService on one service instance, which is destroyed when it is
 * stopped, and the main looper runs what was posted to it in between.
 */
public final class AndroidHost {
    private final Application app;
    private ServiceController<BackgroundCameraService> service;
    private int startId;

    public AndroidHost(Application app) {
        this.app = app;
    }

    /** Runs the started service intents and the main looper until neither has anything left. */
    public void idle() {
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null)
                    service = Robolectric.buildService(BackgroundCameraService.class, intent).create();
                service.withIntent(intent).startCommand(0, ++startId);
                if (shadowOf(app).getNextStoppedService() != null) {
                    service.destroy();
                    service = null;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Idles, letting the decoder's threads run, until done holds or ten seconds have passed. */
    public void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        idle();
    }
}
