/*
 * Checks the notifications BackgroundCameraModule builds, with the module created directly on a
 * ReactApplicationContext over the Robolectric application and no service running. The foreground
 * notification must have its title, one Stop action aimed at BackgroundCameraService, and text
 * that follows the source stored in shared preferences. It, the UID notification and the launcher
 * intent must all open MainActivity.
 */
package io.dradavex.vlcapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BackgroundCameraModule module = new BackgroundCameraModule(new ReactApplicationContext(app));

    @Test
    public void foregroundNotificationHasTitleAndStopAction() {
        Notification notification = module.buildNotification();

        assertEquals("Light decoder running", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, notification.actions.length);
        assertEquals("Stop", notification.actions[0].title.toString());
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(BackgroundCameraService.class.getName(), stop.getComponent().getClassName());
        // The Stop action names its command in the SERVICE_COMMAND extra rather than in the
        // intent's action.
        assertEquals(BackgroundCameraModule.ACTION_STOP_DECODER, stop.getStringExtra(BackgroundCameraModule.SERVICE_COMMAND));
    }

    @Test
    public void notificationTextFollowsTheStoredSource() {
        // putString with null removes the key, so this case gives the text shown when nothing is
        // stored.
        assertEquals(app.getString(R.string.notification_content_auto), contentTextFor(null));
        assertEquals(app.getString(R.string.notification_content_back), contentTextFor("CAMERA_BACK"));
        assertEquals(app.getString(R.string.notification_content_front), contentTextFor("CAMERA_FRONT"));
    }

    @Test
    public void theAppAndItsNotificationsOpenMainActivity() {
        module.addNotification("0A0BFF");
        Notification uidDetected = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
        Intent[] opens = {
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()),
                shadowOf(module.buildNotification().contentIntent).getSavedIntent(),
                shadowOf(uidDetected.contentIntent).getSavedIntent()};

        // opens[2] is the UID notification's intent, whose data ends with the UID.
        assertEquals("lucibelvlc://root/0A0BFF", opens[2].getDataString());
        // resolveActivity gives the activity each intent reaches, so all three must resolve to
        // MainActivity.
        for (Intent intent : opens)
            assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    private String contentTextFor(String source) {
        app.getSharedPreferences(BackgroundCameraModule.SHARED_PREF_APP, Context.MODE_PRIVATE).edit()
                .putString(BackgroundCameraModule.CAMERA_SOURCE, source).commit();
        return module.buildNotification().extras.getString(Notification.EXTRA_TEXT);
    }
}
