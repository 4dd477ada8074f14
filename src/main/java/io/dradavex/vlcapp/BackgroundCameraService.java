/*
 * Runs an Android started service that, on a start or restart command, goes into the foreground,
 * builds a decoder for the camera source saved in shared preferences and starts it. Decoder events
 * arrive through a Handler.Callback, which sets the static STARTED flag and passes status changes
 * and hex UID strings to BackgroundCameraModule.INSTANCE. A stop command, or a failed decoder
 * lookup, goes through the overridden stopService. That method stops any held decoder and reports
 * the status before it hands off to the base class. Every path here relies on
 * BackgroundCameraModule.INSTANCE for the context, the notification and the listeners.
 */
package io.dradavex.vlcapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.alnorix.vlc.VlcDecoder;
import com.alnorix.vlc.VlcDecoderFactory;

public class BackgroundCameraService extends Service {
    /**
     * Set true only when the decoder reports code 0, and cleared in stopService or when a restart
     * finds no decoder. A restart that finds one leaves it unchanged.
     */
    public static boolean STARTED = false;
    private static final String TAG = "BGCameraService";

    /**
     * Holds at most one decoder between commands and is null until a start builds one; stopService
     * stops it but leaves the reference set, so the next start command takes the replace branch.
     */
    private VlcDecoder decoder;

    /**
     * Shared by both startForeground calls so they post the same foreground notification.
     */
    static final int NOTIFICATION_ID = 100;

    /**
     * Runs for each message the decoder posts; returning false lets the Handler's own
     * handleMessage run as well.
     */
    private final Handler.Callback vlcCallback = (message) -> {
        Log.d(TAG, "handleMessage > " + message);
        switch (message.what) {
            // decoder started
            case 0:
                Log.d(TAG, "handleMessage > The «VLC Decoder» has started.");
                STARTED = true;
                BackgroundCameraModule.INSTANCE.onServiceStatusChanged();
                break;
            // driver UID received, payload is the raw UID bytes
            case 1: {
                Log.d(TAG, "handleMessage > New UID received by «VLC Decoder».");
                byte[] uid = (byte[]) message.obj;
                // Each byte becomes two uppercase hex digits, with negative bytes read as
                // unsigned, so {0x0A, (byte) 0xFF} gives "0AFF".
                StringBuilder sb = new StringBuilder();
                for (byte b : uid) {
                    sb.append(String.format("%02X", b));
                }
                if (BackgroundCameraModule.INSTANCE != null) {
                    Log.d(TAG, "handleMessage > uid > " + sb);
                    BackgroundCameraModule.INSTANCE.onDriverUidDetected(sb.toString());
                }
                break;
            }
            case 2:
                Log.d(TAG, "handleMessage > «VLC Decoder» Timeout.");
                break;
            case 3:
                Log.d(TAG, "handleMessage > The «VLC Decoder» has stopped.");
                break;
            case 4:
                Log.d(TAG, "handleMessage > The «VLC Decoder» has encountered an error.");
                break;
            case 5:
                Log.d(TAG, "handleMessage > Provide information about «VLC Decoder»");
        }
        return false;
    };


    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind with intent and command > " + intent.getStringExtra(BackgroundCameraModule.SERVICE_COMMAND));
        // Returning null means clients cannot bind, so the service is driven only through start
        // commands.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind with intent and command > " + intent.getStringExtra(BackgroundCameraModule.SERVICE_COMMAND));
        // Returning false asks for no onRebind call on later binds.
        return false;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy requested");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without SERVICE_COMMAND, or the system's sticky restart without an intent, only
        // keeps the service sticky and creates no decoder.
        String action = intent != null ? intent.getStringExtra(BackgroundCameraModule.SERVICE_COMMAND) : null;
        if (action == null) {
            Log.d(TAG, "onStartCommand without command > starting sticky...");
            return START_STICKY;
        }
        switch (action) {
            case BackgroundCameraModule.ACTION_START_DECODER:
            case BackgroundCameraModule.ACTION_RESTART_DECODER:
                Log.d(TAG, "request ACTION_(RE)START_DECODER");
                if (BackgroundCameraModule.INSTANCE != null) {
                    // Done before any decoder work, so the foreground call is made on every path
                    // through this branch, including the failure paths that stop the service.
                    startForeground(NOTIFICATION_ID, BackgroundCameraModule.INSTANCE.buildNotification());

                    // The compatible sources only go to the log; the source actually used comes
                    // from getSource.
                    for (VlcDecoder.VlcDecoderSource source : VlcDecoderFactory.getCompatibleDecoders(BackgroundCameraModule.INSTANCE.reactContext)) {
                        Log.d(TAG, source.toString());
                    }
                    // STARTED is not set here; it becomes true later, when the callback receives
                    // code 0.
                    if (decoder == null) {
                        decoder = VlcDecoderFactory.getDecoder(getSource(), BackgroundCameraModule.INSTANCE.reactContext, vlcCallback);
                        if (decoder == null) {
                            Log.e(TAG, "Cannot get decoder instance");
                            // The decoder is null at this point, so stopService reports no status
                            // change.
                            stopService(intent);
                            break;
                        }
                        Log.d(TAG, "decoder > " + decoder);
                        decoder.start();
                    } else {
                        // The old decoder is stopped and its reference cleared before a
                        // replacement is requested.
                        decoder.stop();
                        decoder = null;
                        decoder = VlcDecoderFactory.getDecoder(getSource(), BackgroundCameraModule.INSTANCE.reactContext, vlcCallback);
                        if (decoder == null) {
                            Log.e(TAG, "Cannot get decoder instance");
                            // The old decoder is stopped and stopService sees none, so the status
                            // change is reported here.
                            STARTED = false;
                            BackgroundCameraModule.INSTANCE.onServiceStatusChanged();
                            stopService(intent);
                            break;
                        }
                        decoder.start();
                        // Reported at once, while STARTED keeps its old value until the new
                        // decoder sends code 0.
                        BackgroundCameraModule.INSTANCE.onServiceStatusChanged();
                    }
                }
                break;
            case BackgroundCameraModule.ACTION_STOP_DECODER:
                Log.d(TAG, "request ACTION_STOP_DECODER");
                // JS stops with startForegroundService too, which needs startForeground before
                // the service stops, or the system ends the app.
                startForeground(NOTIFICATION_ID, BackgroundCameraModule.INSTANCE.buildNotification());
                stopService(intent);
                break;
        }

        // START_STICKY asks the system to recreate the service if it is killed; that restart comes
        // with a null intent, which the early return handles.
        return START_STICKY;
    }

    /**
     * Reads the saved camera source and uses "AUTO" when none is stored: "CAMERA_BACK" gives
     * CAMERA_BACK, a missing key gives AUTO, and "XYZ" gives CAMERA_FRONT.
     */
    private VlcDecoder.VlcDecoderSource getSource() {
        SharedPreferences preferences = BackgroundCameraModule.INSTANCE.reactContext
                .getSharedPreferences(BackgroundCameraModule.SHARED_PREF_APP, Context.MODE_PRIVATE);

        String cameraSource = preferences.getString(BackgroundCameraModule.CAMERA_SOURCE, "AUTO");
        switch (cameraSource) {
            case "CAMERA_BACK":
                Log.d(TAG, "decoder > using CAMERA_BACK mode");
                return VlcDecoder.VlcDecoderSource.CAMERA_BACK;
            case "AUTO":
                Log.d(TAG, "decoder > using auto mode");
                return VlcDecoder.VlcDecoderSource.AUTO;
            // "CAMERA_FRONT" and any unknown value fall back to the front camera
            default:
                Log.d(TAG, "decoder > using CAMERA_FRONT mode");
                return VlcDecoder.VlcDecoderSource.CAMERA_FRONT;
        }
    }

    @Override
    public boolean stopService(Intent intent) {
        Log.d(TAG, "stopService requested with command = " + intent.getStringExtra(BackgroundCameraModule.SERVICE_COMMAND));
        if (decoder != null) {
            Log.d(TAG, "decoder is about to stop");
            decoder.stop();
            STARTED = false;
            BackgroundCameraModule.INSTANCE.onServiceStatusChanged();
        }
        return super.stopService(intent);
    }
}
