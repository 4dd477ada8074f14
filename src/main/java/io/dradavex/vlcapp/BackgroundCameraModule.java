/*
 * React Native module that lets JavaScript start, stop and restart BackgroundCameraService, and
 * shows Android notifications for it. Each JS call builds an Intent for the service, tags it with
 * an action under SERVICE_COMMAND, and starts the service as a foreground service on Android O and
 * later. The chosen camera source is stored in the VlcApp shared preferences, where
 * buildNotification() reads it back to pick the notification text. The constructor publishes the
 * instance in INSTANCE and creates the channel that both notifications use.
 * onServiceStatusChanged() and onDriverUidDetected() push events to JS only while a React instance
 * is present.
 */
package io.dradavex.vlcapp;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class BackgroundCameraModule extends ReactContextBaseJavaModule
{
    //Shared Preferences File Name
    final static String SHARED_PREF_APP = "VlcApp";

    //Camera Source Constants
    final static String CAMERA_SOURCE = "CAMERA_SOURCE";

    /**
     * Event names that JS listeners subscribe to through the device event emitter.
     */
    private static final String ON_SERVICE_STATUS_CHANGED = "onServiceStatusChanged";
    private static final String ON_DRIVER_UID_DETECTED = "onDriverUidDetected";

    //Notification Settings
    private static final String TAG = "BackgroundCameraModule";
    /**
     * A fixed id, so each new UID notification replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_DRIVER_UID_DETECTED = 101;
    /**
     * Must match the channel created in the constructor, or the notifications do not show on
     * Android O and later.
     */
    private static final String BACKGROUND_CHANNEL_ID = "background_channel_id";


    //Intents Action Commands
    static final String SERVICE_COMMAND = "SERVICE_COMMAND";
    /**
     * Values stored under SERVICE_COMMAND in the service intent.
     */
    static final String ACTION_START_DECODER = "ACTION_START_DECODER";
    static final String ACTION_RESTART_DECODER = "ACTION_RESTART_DECODER";
    static final String ACTION_STOP_DECODER = "ACTION_STOP_DECODER";

    //Requests Codes
    private final static int REQUEST_CODE_START_CAMERA  = 1;
    /**
     * Distinct request codes keep the PendingIntents apart. The system matches PendingIntents by
     * request code and Intent, so a shared code with an equal Intent would reuse one.
     */
    private final static int REQUEST_CODE_STOP_CAMERA   = 2;
    private final static int REQUEST_CODE_UID_DETECTED  = 3;


    /**
     * Overwritten by each construction, so it always refers to the latest module;
     * buildNotification() reads preferences through it.
     */
    static BackgroundCameraModule INSTANCE;
    final ReactApplicationContext reactContext;

    BackgroundCameraModule(ReactApplicationContext reactContext)
    {
        super(reactContext);
        this.reactContext = reactContext;
        BackgroundCameraModule.INSTANCE = this;

        // High importance, with vibration, lights and sound all turned off.
        NotificationChannelCompat backgroundChannel = new NotificationChannelCompat.Builder(
                BACKGROUND_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setDescription(reactContext.getString(R.string.background_channel_description))
                .setName(reactContext.getString(R.string.background_channel_name))
                .setVibrationEnabled(false)
                .setLightsEnabled(false)
                .setSound(null, null)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(reactContext);
        // Creating a channel that already exists only updates its name and description, so
        // repeating this on every construction does not duplicate it.
        notificationManager.createNotificationChannel(backgroundChannel);
    }


    /**
     * Builds the notification that opens the app when tapped and has a Stop action that sends
     * ACTION_STOP_DECODER to the service.
     */
    Notification buildNotification()
    {
        //Pending Intent to re-open the app
        final Uri uri = Uri.parse("lucibelvlc://root");
        final Intent activityIntent = new Intent(Intent.ACTION_VIEW, uri);
        activityIntent.setPackage("io.dradavex.vlcapp");

        final PendingIntent activityPendingIntent = PendingIntent.getActivity(reactContext, REQUEST_CODE_START_CAMERA, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        //Pending Intent to stop the background camera service
        final Intent stopIntent = new Intent(reactContext, BackgroundCameraService.class);
        stopIntent.setPackage("io.dradavex.vlcapp");
        stopIntent.putExtra(BackgroundCameraModule.SERVICE_COMMAND, BackgroundCameraModule.ACTION_STOP_DECODER);

        // FLAG_CANCEL_CURRENT cancels the earlier stop PendingIntent and replaces it on each
        // build.
        final PendingIntent stopPendingIntent = PendingIntent.getService(reactContext, REQUEST_CODE_STOP_CAMERA, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        final SharedPreferences sharedPreferences = BackgroundCameraModule.INSTANCE.reactContext.getSharedPreferences(
                BackgroundCameraModule.SHARED_PREF_APP, Context.MODE_PRIVATE);

        // Falls back to "AUTO" when changeCamera() has never stored a value.
        final String cameraSourcePref = sharedPreferences.getString(BackgroundCameraModule.CAMERA_SOURCE, "AUTO");
        int contentTextRes;
        // CAMERA_FRONT and any other unmatched value, e.g. "CAMERA_ANY" or "AUDIO", share the
        // front-camera text.
        switch (cameraSourcePref)
        {
            case "CAMERA_BACK":
            {
                contentTextRes = R.string.notification_content_back;
                break;
            }
            case "AUTO":
            {
                contentTextRes = R.string.notification_content_auto;
                break;
            }
            case "CAMERA_FRONT":
            default:
            {
                contentTextRes = R.string.notification_content_front;
                break;
            }
        }

        //Generate Notification Builder
        final NotificationCompat.Builder notification = new NotificationCompat.Builder(this.reactContext, BACKGROUND_CHANNEL_ID)
                .setContentTitle(this.reactContext.getString(R.string.notification_title))
                .setContentText(this.reactContext.getString(contentTextRes))
                .setContentIntent(activityPendingIntent)
                .setSound(null) //Disable sound
                .setColor(Color.rgb(129, 199, 132))
                .setSmallIcon(R.drawable.camera)
                .addAction(0, this.reactContext.getString(R.string.notification_stop_decoder), stopPendingIntent);

        return notification.build();
    }

    /**
     * On Android O and later, startForegroundService obliges the service to call startForeground
     * soon after it starts; this also applies to the stop and restart commands.
     */
    private void startService(String action, Intent serviceIntent)
    {
        serviceIntent.putExtra(BackgroundCameraModule.SERVICE_COMMAND, action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            reactContext.startForegroundService(serviceIntent);
        else
            reactContext.startService(serviceIntent);
    }


    @ReactMethod
    public void start()
    {
        Log.d(TAG, "start");
        Intent serviceIntent = new Intent(reactContext, BackgroundCameraService.class);
        startService(BackgroundCameraModule.ACTION_START_DECODER, serviceIntent);
    }

    @ReactMethod
    public void stop()
    {
        Log.d(TAG, "stop");
        Intent serviceIntent = new Intent(reactContext, BackgroundCameraService.class);
        // Stopping is sent as a command through startService rather than stopService, so the
        // service carries out the stop itself.
        startService(BackgroundCameraModule.ACTION_STOP_DECODER, serviceIntent);
    }

    //Service State (true if the BackgroundCameraService is running)
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean started()
    {
        // A blocking synchronous method: JS receives the static flag directly, without asking the
        // service.
        Log.d(TAG, "started " + BackgroundCameraService.STARTED);
        return BackgroundCameraService.STARTED;
    }

    @ReactMethod
    public void changeCamera(String cameraSource)
    {
        Log.d(TAG, "changeCamera");

        //Update Context SharedPreferences
        SharedPreferences sharedPref = reactContext.getSharedPreferences(BackgroundCameraModule.SHARED_PREF_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(BackgroundCameraModule.CAMERA_SOURCE, cameraSource);
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // same-process reader of CAMERA_SOURCE sees the new value before the restart below.
        editor.apply();

        //Restart the decoder with the new camera source
        Intent serviceIntent = new Intent(reactContext, BackgroundCameraService.class);

        Log.d(TAG, "about to restart!");
        // Only the preference carries the new source; the restart intent holds just the action.
        startService(BackgroundCameraModule.ACTION_RESTART_DECODER, serviceIntent);
    }

    public void addNotification(String currentUid)
    {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.reactContext);
        //Re-Open app (as in buildNotification but passing a new URI)
        final Uri uri = Uri.parse("lucibelvlc://root/" + currentUid);
        final Intent activityIntent = new Intent(Intent.ACTION_VIEW, uri);
        activityIntent.setPackage("io.dradavex.vlcapp");

        PendingIntent activityPendingIntent = null;
        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass FLAG_UPDATE_CURRENT
        // alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            activityPendingIntent = PendingIntent.getActivity(reactContext, REQUEST_CODE_UID_DETECTED, activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            activityPendingIntent = PendingIntent.getActivity(reactContext, REQUEST_CODE_UID_DETECTED, activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

        // setOnlyAlertOnce keeps replacements under the same id from alerting again.
        Notification notification = new NotificationCompat.Builder(this.reactContext, BACKGROUND_CHANNEL_ID)
                .setContentTitle(this.reactContext.getString(R.string.notification_uid_detected))
                .setSound(null)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.lipstick)
                .setContentIntent(activityPendingIntent)
                .build();

        notificationManager.notify(NOTIFICATION_DRIVER_UID_DETECTED, notification);
    }

    /* Events Sender to JS Module */

    public void onServiceStatusChanged()
    {
        // Without a React instance the event is dropped.
        if (reactContext.hasCatalystInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(ON_SERVICE_STATUS_CHANGED, BackgroundCameraService.STARTED);
        }
    }

    public void onDriverUidDetected(final String uid)
    {
        // The notification is posted even when no JS listener can receive the event.
        this.addNotification(uid);

        //Send uid change to the subscribed application
        if (reactContext.hasCatalystInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(ON_DRIVER_UID_DETECTED, uid);
        }
    }

    @Override
    public String getName()
    {
        // JS looks this module up in NativeModules under this name.
        return "BackgroundCameraModule";
    }
}
