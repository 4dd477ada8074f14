package com.alnorix.vlc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Factory class for all Geo-VLC libraries decoders.
 * <i>Note: camera decoders are supported by this library only if Android API version &ge; 21.</i>
 */
public final class VlcDecoderFactory {
    private static final String TAG = "VLC_DECODER_FACTORY";

    private VlcDecoderFactory() {}

    /**
     * Gets the {@link #getCompatibleCameras(Context)} cameras compatible with this device AND
     * returns {@link VlcDecoder.VlcDecoderSource#AUDIO} if compatible with the audio.
     * @param context Application context
     * @return Set of decoders sources that are compatible with this device
     */
    public static Set<VlcDecoder.VlcDecoderSource> getCompatibleDecoders(Context context){
        // Order is irrelevant here; getDecoder applies the AUTO priority itself.
        final Set<VlcDecoder.VlcDecoderSource> compatibleDecoders = new HashSet<>();
        compatibleDecoders.addAll(getCompatibleCameras(context));

        if (hasRecordAudioPermission(context))
            compatibleDecoders.add(VlcDecoder.VlcDecoderSource.AUDIO);

        return compatibleDecoders;
    }

    /**
     * Logs an error on every miss, including while AUTO is probing sources.
     */
    private static boolean hasRecordAudioPermission(Context context) {
        if (context.getPackageManager().checkPermission(
                Manifest.permission.RECORD_AUDIO,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            Log.e(TAG, "The RECORD_AUDIO permission is missing");
            return false;
        }
    }

    /**
     * Gets the camera sources supported by the Geo-VLC library for this phone.
     * <ul>
     *     <li>
     *         If the permission android.permission.CAMERA is <b>NOT</b> granted to this app the result
     *         is an empty set (does not even try to detect the compatible cameras).
     *     </li>
     *     <li>
     *         If the Android API version is lower than 21 the result is an empty set.
     *     </li>
     * </ul>
     *
     * @param context Application context
     * @return Set of decoders sources that are compatible with this device
     */
    private static Set<VlcDecoder.VlcDecoderSource> getCompatibleCameras(Context context){
        // Returns an empty set when the CAMERA permission is missing or the API level is below 21.
        // Below API 21 no camera is offered even when the permission is granted.
        if (context.getPackageManager().checkPermission(
                Manifest.permission.CAMERA,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED){

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return TxUid3CameraDecoder.getAvailableSources(context);

        } else {
            Log.e(TAG, "The CAMERA permission is missing");
        }
        return new HashSet<>();
    }

    /**
     * See {@link #getDecoder(VlcDecoder.VlcDecoderSource, Context, Handler, String, int)}.
     */
    public static VlcDecoder getDecoder(VlcDecoder.VlcDecoderSource source, Context context, Handler.Callback handler){
        // new Handler(callback) binds to the calling thread's Looper and throws if that thread has
        // none. The same applies to the deprecated overload.
        return getDecoder(source, context, new Handler(handler), "", 0);
    }

    /**
     * See {@link #getDecoder(VlcDecoder.VlcDecoderSource, Context, Handler, String, int)}.
     */
    @Deprecated
    public static VlcDecoder getDecoder(VlcDecoder.VlcDecoderSource source, Context context, Handler.Callback handler, String groupName, int groupLocation){
        return getDecoder(source, context, new Handler(handler), groupName, groupLocation);
    }

    /**
     * See {@link #getDecoder(VlcDecoder.VlcDecoderSource, Context, Handler, String, int)}.
     */
    public static VlcDecoder getDecoder(VlcDecoder.VlcDecoderSource source, Context context, Handler handler){
        // An empty group name and location 0 are passed on to the decoder constructors.
        return getDecoder(source, context, handler, "", 0);
    }

    /**
     * Factory to create a new TransX UID v3 -compliant decoder: a new instance of
     * {@link TxUid3AudioDecoder} for the audio source or
     * {@link TxUid3CameraDecoder} for a camera source.
     * <p/>
     * The permission to access the requested source (record audio / camera) is verified. If the
     * permission is not granted, no object is returned and the relative message is posted to the
     * given handler.
     * <p/>
     * For a camera source the compatible cameras are verified (using
     * {@link #getCompatibleCameras(Context)}) and if the requested source is not among them
     * <tt>null</tt> is returned and the relative message is posted to the handler.
     * <p/>
     * If the requested source {@link VlcDecoder.VlcDecoderSource#AUTO}, the compatibility list
     * is verified and the preferred source is selected in this order:
     * <ol>
     *     <li>{@link VlcDecoder.VlcDecoderSource#CAMERA_ANY} </li>
     *     <li>{@link VlcDecoder.VlcDecoderSource#CAMERA_BACK} </li>
     *     <li>{@link VlcDecoder.VlcDecoderSource#CAMERA_FRONT} </li>
     *     <li>{@link VlcDecoder.VlcDecoderSource#AUDIO} </li>
     * </ol>
     * If no compatible source is available the relative message is posted to the handler and the
     * output is <tt>null</tt>.
     * <p/>
     * @param source Requested {@link VlcDecoder.VlcDecoderSource}: AUDIO/CAMERA
     *              ({@link VlcDecoder.VlcDecoderSource#CAMERA_ANY}/{@link VlcDecoder.VlcDecoderSource#CAMERA_BACK}/{@link VlcDecoder.VlcDecoderSource#CAMERA_FRONT})/AUTO
     * @param handler handler receiving the error messages and the decoder messages
     * @return new {@link TxUid3AudioDecoder} or {@link TxUid3CameraDecoder} instance or null in case of error.
     */
    @Deprecated
    public static VlcDecoder getDecoder(VlcDecoder.VlcDecoderSource source, Context context, Handler handler, String groupName, int groupLocation){
        // Returns null after posting one ERROR message to the handler; it never throws for a
        // missing permission. Every error it posts is marked fatal.
        PackageManager packageManager = context.getPackageManager();

        // Resolves AUTO by preferring any camera, then the back camera, then the front camera, and
        // audio last. After this block the source is always concrete.
        if (VlcDecoder.VlcDecoderSource.AUTO == source){
            Set<VlcDecoder.VlcDecoderSource> compatibleDecoders = getCompatibleDecoders(context);
            if (compatibleDecoders.contains(VlcDecoder.VlcDecoderSource.CAMERA_ANY))
                source = VlcDecoder.VlcDecoderSource.CAMERA_ANY;
            else if (compatibleDecoders.contains(VlcDecoder.VlcDecoderSource.CAMERA_BACK))
                source = VlcDecoder.VlcDecoderSource.CAMERA_BACK;
            else if (compatibleDecoders.contains(VlcDecoder.VlcDecoderSource.CAMERA_FRONT))
                source = VlcDecoder.VlcDecoderSource.CAMERA_FRONT;
            else if (compatibleDecoders.contains(VlcDecoder.VlcDecoderSource.AUDIO))
                source = VlcDecoder.VlcDecoderSource.AUDIO;
            else {
                // No compatible source available
                if (packageManager.checkPermission(
                        Manifest.permission.CAMERA,
                        context.getPackageName()) == PackageManager.PERMISSION_DENIED)
                    handler.sendMessage(handler.obtainMessage(
                            VlcDecoder.MsgWhat.ERROR.value,
                            new VlcDecoderError(
                                    VlcDecoderError.ERROR_PERMISSION_MISSING,
                                    true,
                                    "The RECORD_AUDIO and CAMERA permission are missing."
                            )
                    ));
                else
                    handler.sendMessage(handler.obtainMessage(
                            VlcDecoder.MsgWhat.ERROR.value,
                            new VlcDecoderError(
                                    VlcDecoderError.ERROR_PERMISSION_MISSING,
                                    true,
                                    "The RECORD_AUDIO permission is missing and device has no compatible camera."
                            )
                    ));

                // Reaching here means neither audio nor any camera is usable. Audio is already
                // known to be missing, so the message text depends only on the CAMERA permission.
                return null;
            }
        }

        if (VlcDecoder.VlcDecoderSource.AUDIO == source){
         // Requested audio source
            if (!hasRecordAudioPermission(context)){
                handler.sendMessage(handler.obtainMessage(
                        VlcDecoder.MsgWhat.ERROR.value,
                        new VlcDecoderError(
                                VlcDecoderError.ERROR_PERMISSION_MISSING,
                                true,
                                "The RECORD_AUDIO permission is missing."
                        )
                ));

                return null;
            }
            else {
                // The permission is checked, but no probe of audio hardware is made.
                return new TxUid3AudioDecoder(
                        context, handler, groupName, groupLocation);
            }
        } else {
         // Requested camera source
            if (packageManager.checkPermission(
                    Manifest.permission.CAMERA,
                    context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
                // Every non-AUDIO source is treated as a camera from here on.
                handler.sendMessage(handler.obtainMessage(
                        VlcDecoder.MsgWhat.ERROR.value,
                        new VlcDecoderError(
                                VlcDecoderError.ERROR_PERMISSION_MISSING,
                                true,
                                "The CAMERA permission is missing."
                        )
                ));

                return null;
            }
            else if (!getCompatibleCameras(context).contains(source)) {
                // The exact source must be listed, so CAMERA_ANY is accepted only if
                // getCompatibleCameras returns it. This uses ERROR_DECODER rather than a
                // permission error.
                handler.sendMessage(handler.obtainMessage(
                        VlcDecoder.MsgWhat.ERROR.value,
                        new VlcDecoderError(
                                VlcDecoderError.ERROR_DECODER,
                                true,
                                "The requested camera is not compatible with Geo-VLC."
                        )
                ));

                return null;
            }

            return new TxUid3CameraDecoder(
                    context, handler, groupName, groupLocation, source);
        }
    }
}
