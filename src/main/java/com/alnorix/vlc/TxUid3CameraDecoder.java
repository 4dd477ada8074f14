/*
 * Opens one Android camera through Camera2, streams YUV frames into an ImageReader and passes each
 * frame's luma plane to native decoding. The constructor resolves per-facing settings once.
 * onStart applies one set, starts a handler thread and opens the camera. The device callback then
 * creates a session, and the session callback starts a repeating manual-exposure request, sets
 * RUNNING and initialises native code. A one-permit semaphore is passed from each open, swap or
 * stop to the callback that finishes it, so they do not overlap. swapCamera closes and reopens a
 * camera, alternating facings for CAMERA_ANY until a uid is set.
 */
package com.alnorix.vlc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alnorix.vlc.VlcDecoder.VlcDecoderSource;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/* packaged */ final class TxUid3CameraDecoder extends TxUid3Decoder {

    /**
     * Per-facing settings resolved once by findCameraInfo and copied into the live fields by
     * applyCameraInfo. The instance initializer sets width and height to 0. The first size
     * comparison in findCameraInfo then unboxes numbers rather than null, and any output size
     * closer than area 0 replaces them.
     */
    private class CameraInfo {
        String cameraId;
        Integer width;
        Integer height;
        Integer sensorOrientation;
        Integer iso;
        Long exposureTimeNs;
        /**
         * Calibration values copied from the device profile; findCameraInfo only returns an
         * instance when both are positive.
         */
        int focalX;
        int focalY;
        float skew;

        {
            this.width = 0;
            this.height = 0;
        }
    }

    /**
     * Resolves camera info only for the facings the source can use, so with CAMERA_FRONT backInfo
     * stays null and with CAMERA_BACK frontInfo stays null. CAMERA_ANY resolves both and starts on
     * the front camera; swapCamera later changes currentSource while source keeps the requested
     * value.
     */
    public TxUid3CameraDecoder(final Context context,
                               final Handler handler,
                               final String groupName,
                               final int groupLocation,
                               final VlcDecoder.VlcDecoderSource source) {
        super(context, handler, groupName, groupLocation);

        // Fetched before findCameraInfo runs, which queries it for every camera id.
        cameraManager = (CameraManager) this.context.getApplicationContext()
                .getSystemService(Context.CAMERA_SERVICE);

        this.source = source;

        if (source == VlcDecoderSource.CAMERA_ANY || source == VlcDecoderSource.CAMERA_BACK)
            backInfo = findCameraInfo(VlcDecoderSource.CAMERA_BACK);

        if (source == VlcDecoderSource.CAMERA_ANY || source == VlcDecoderSource.CAMERA_FRONT)
            frontInfo = findCameraInfo(VlcDecoderSource.CAMERA_FRONT);

        cameraLock = new Semaphore(1);

        currentSource = source;
        if (source == VlcDecoderSource.CAMERA_ANY)
            currentSource = VlcDecoderSource.CAMERA_FRONT;
    }

    /**
     * Wraps the callback in a Handler bound to the calling thread's looper, so this must be called
     * on a thread that has a Looper.
     */
    public TxUid3CameraDecoder(final Context context,
                               final Handler.Callback handlerCallback,
                               final String groupName,
                               final int groupLocation,
                               final VlcDecoder.VlcDecoderSource source) {
        this(context, new Handler(handlerCallback), groupName, groupLocation, source);
    }

    /**
     * Reports a source as available when DeviceCameraProfiles has a profile for it, without
     * querying the camera hardware; CAMERA_ANY is added only when both facings are present. For
     * example, a device with only a back profile yields just CAMERA_BACK.
     */
    protected static Set<VlcDecoder.VlcDecoderSource> getAvailableSources(final Context context) {
        Set<VlcDecoder.VlcDecoderSource> availableSources = new HashSet<>();

        // Check if 'CAMERA_FRONT' is available
        DeviceCameraProfiles.CameraProfile cameraProfile =
                DeviceCameraProfiles.forSource(VlcDecoder.VlcDecoderSource.CAMERA_FRONT);
        if (cameraProfile != null)
            availableSources.add(VlcDecoder.VlcDecoderSource.CAMERA_FRONT);

        // Check if 'CAMERA_BACK' is available
        cameraProfile = DeviceCameraProfiles.forSource(VlcDecoder.VlcDecoderSource.CAMERA_BACK);
        if (cameraProfile != null)
            availableSources.add(VlcDecoder.VlcDecoderSource.CAMERA_BACK);

        // Check if 'CAMERA_ANY' is available
        if (availableSources.contains(VlcDecoder.VlcDecoderSource.CAMERA_FRONT) &&
                availableSources.contains(VlcDecoder.VlcDecoderSource.CAMERA_BACK))
            availableSources.add(VlcDecoder.VlcDecoderSource.CAMERA_ANY);

        return availableSources;
    }

    /**
     * Moves BUSY to STARTING under the static lock, takes the camera permit and opens the
     * configured camera asynchronously. After a successful openCamera call the permit stays held;
     * the session callback releases it once the repeating request runs, so a concurrent stop or
     * swap waits for the open to finish. Any state other than BUSY returns at once.
     */
    @Override
    protected void onStart() {
        synchronized (lock) { // Double lock
            if (getState() == DecoderState.BUSY &&
                    setState(DecoderState.STARTING)) {
                // From here onwards we are the only thread
                // which can change the state to another state
            } else
                return;
        }

        try {
            // Waits at most 2.5 seconds for a stop or swap in progress to give the permit back; on
            // timeout nothing is opened and an error is reported.
            if (!cameraLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                reportError(VlcDecoderError.ERROR_DECODER, true,
                        "Camera opening locker timeout.");
                return;
            }
        } catch (Exception e) {
            reportError(VlcDecoderError.ERROR_DECODER, true,
                    "Camera opening locker error: " + e.toString());
            return;
        }

        try {
            // Start camera
            if (currentSource == VlcDecoderSource.CAMERA_FRONT)
                applyCameraInfo(frontInfo);
            else if (currentSource == VlcDecoderSource.CAMERA_BACK)
                applyCameraInfo(backInfo);

            // The thread must exist before the reader listener and openCamera are set up, since
            // both deliver their callbacks through cameraHandler.
            startCameraThread();

            // Create image reader
            imageReader = ImageReader.newInstance(previewWidth, previewHeight,
                    ImageFormat.YUV_420_888, 20);
            imageReader.setOnImageAvailableListener(imageListener, cameraHandler);

            // openCamera requires the CAMERA permission; without it the method returns before
            // opening, with the reader and thread already created.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                return;

            // Open camera
            cameraManager.openCamera(cameraId, deviceStateCallback, cameraHandler);
        } catch (Exception e) {
            // The permit is handed back to onStop, which takes it to release the camera thread and
            // the image reader.
            cameraLock.release();
            onStop();
            reportError(VlcDecoderError.ERROR_DECODER, true,
                    "Camera cannot be opened: " + e.toString());
        }
    }

    /**
     * Moves RUNNING or STARTING to HALTING, then blocks until it holds the camera permit, which
     * waits for any open or swap to reach its release point. When a device is open, closing it
     * triggers onClosed, which gives the permit back and sets IDLE; otherwise the finally block
     * releases it. Thread and native teardown run on every path past the state check, including an
     * interrupted acquire.
     */
    @Override
    protected synchronized void onStop() {
        synchronized (lock) { // Double lock
            if (getState() == DecoderState.RUNNING ||
                    getState() == DecoderState.STARTING)
                setState(DecoderState.HALTING);
            else
                return;
        }

        // True means this method, not onClosed, must give back the permit it took.
        boolean lockReleased = false;

        try {
            cameraLock.acquire();

            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }

            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            } else {
                lockReleased = true;
            }

            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException ignored) {
        } finally {
            if (lockReleased)
                cameraLock.release();
            // quitSafely lets callbacks already queued on the camera thread run before the thread
            // exits.
            if (cameraThread != null)
                stopCameraThread();

            // initialized is cleared together with the native state, so the image listener stops
            // passing frames to native code even if one arrives afterwards.
            nativeFinishCamera();

            initialized = false;
        }
    }

    @Override
    protected final VlcDecoderSource getSource() {
        return source;
    }

    @Override
    protected String getDecoderName() {
        return NAME;
    }

    @Override
    protected String getVersion() {
        return VERSION;
    }

    /**
     * Named after currentSource rather than source, so with CAMERA_ANY the result changes after
     * each swap.
     */
    @Override
    protected String getLibraryName() {
        switch (currentSource) {
            case CAMERA_FRONT:
                return "CameraFront";
            case CAMERA_BACK:
                return "CameraBack";
            default:
                return "CameraUnknown";
        }
    }

    @Override
    protected void setUid(final int uid) {
        super.setUid(uid);

        // NO_UID starts the swap timer and enables the exposure mismatch check. Any other uid sets
        // the timer to 0, which turns both off.
        if (uid == NO_UID) {
            startTimeMillis = System.currentTimeMillis();
        } else {
            startTimeMillis = 0;
        }
    }

    /**
     * Creates a fresh thread and handler on each start. swapCamera reuses the handler, so a swap
     * depends on onStart having run and onStop not having cleared it.
     */
    private void startCameraThread() {
        cameraThread = new HandlerThread("CameraThread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    /**
     * Waits up to 500 ms for the thread to end. The fields are cleared even when the join times
     * out, and are kept only when the wait is interrupted.
     */
    private void stopCameraThread() {
        cameraThread.quitSafely();
        try {
            cameraThread.join(500);
            cameraThread = null;
            cameraHandler = null;
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the first camera id whose lens facing matches and returns its settings, or null. That
     * first match decides the outcome: a legacy device, no manual exposure, no YUV_420_888 output
     * or no usable profile all return null without trying other cameras of the same facing. Null
     * also comes back without the camera permission, for CAMERA_ANY, when no camera matches, and
     * on CameraAccessException.
     */
    private CameraInfo findCameraInfo(final VlcDecoderSource source) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return null;

        int appropriateFacing;
        VlcDecoderSource appropriateSource;
        switch (source) {
            case CAMERA_BACK:
                appropriateSource = VlcDecoderSource.CAMERA_BACK;
                appropriateFacing = CameraCharacteristics.LENS_FACING_BACK;
                break;
            case CAMERA_FRONT:
                appropriateSource = VlcDecoderSource.CAMERA_FRONT;
                appropriateFacing = CameraCharacteristics.LENS_FACING_FRONT;
                break;
            default:
                return null;
        }

        try {
            for (final String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics =
                        cameraManager.getCameraCharacteristics(cameraId);

                Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == appropriateFacing) {
                    final CameraInfo cameraInfo = new CameraInfo();

                    // Found appropriate camera
                    cameraInfo.cameraId = cameraId;

                    // A null hardware level is treated like legacy and rejects the camera.
                    Integer hardwareLevel =
                            cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    if (hardwareLevel != null &&
                            hardwareLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                        // Not a legacy camera device

                        int[] aeMode = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                        // AE mode OFF must be listed for this camera to be accepted;
                        // buildCaptureRequest sets exposure time and sensitivity directly from the
                        // values resolved below.
                        boolean supportsManualExposure = false;
                        for (int mode : aeMode) {
                            if (mode == CameraMetadata.CONTROL_AE_MODE_OFF) {
                                supportsManualExposure = true;
                                break;
                            }
                        }

                        // Check earlier if manual exposure (ISO & exposure time) is supported
                        if (supportsManualExposure) {
                            final StreamConfigurationMap map = cameraCharacteristics
                                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                            if (map == null || !map.isOutputSupportedFor(ImageFormat.YUV_420_888))
                                return null;

                            // Pick the output size whose area is closest to the requested one
                            for (final Size option : map.getOutputSizes(ImageFormat.YUV_420_888))
                                if (Math.abs(option.getWidth() * option.getHeight() - nativeGetParam(CAMERA_PARAM_WIDTH_AND_HEIGHT)) < Math.abs(cameraInfo.width * cameraInfo.height - nativeGetParam(CAMERA_PARAM_WIDTH_AND_HEIGHT))) {
                                    // Reached only when this option's area is strictly closer to
                                    // the native target than the best so far, so ties keep the
                                    // earlier option. For example, with a target of 307,200 and
                                    // options 1920x1080 then 640x480, the first differs by
                                    // 1,766,400, more than the 307,200 of the initial 0x0, and is
                                    // skipped; 640x480 differs by 0 and is chosen.
                                    cameraInfo.width = option.getWidth();
                                    cameraInfo.height = option.getHeight();
                                }

                            // Passed to nativeInitCamera later as orientation.
                            cameraInfo.sensorOrientation =
                                    cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                            // ISO comes from native code per facing and is clamped to the sensor's
                            // sensitivity range. For example, with a range of 100 to 3200, a value
                            // of 50 becomes 100 and 6400 becomes 3200.
                            cameraInfo.iso = (int) nativeGetParam(
                                    appropriateFacing == CameraCharacteristics.LENS_FACING_BACK ?
                                            CAMERA_PARAM_ISO_BACK : CAMERA_PARAM_ISO_FRONT);
                            if (cameraInfo.iso < cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE).getLower())
                                cameraInfo.iso = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE).getLower();
                            else if (cameraInfo.iso > cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE).getUpper())
                                cameraInfo.iso = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE).getUpper();

                            // Each frame is exposed for one period of the native per-facing FPS
                            // value, clamped into the exposure time range. For example, 30 gives
                            // 33,333,333 ns.
                            cameraInfo.exposureTimeNs = 1_000_000_000L / nativeGetParam(
                                    appropriateFacing == CameraCharacteristics.LENS_FACING_BACK ?
                                            CAMERA_PARAM_FPS_BACK : CAMERA_PARAM_FPS_FRONT);
                            // Clamped the same way against the sensor's exposure time range in
                            // nanoseconds. A zero FPS value makes the division above throw
                            // ArithmeticException, which the CameraAccessException handler here
                            // does not catch.
                            if (cameraInfo.exposureTimeNs < cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getLower())
                                cameraInfo.exposureTimeNs = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getLower();
                            else if (cameraInfo.exposureTimeNs > cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getUpper())
                                cameraInfo.exposureTimeNs = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getUpper();

                            // Looked up by source, not by camera id, so the calibration depends
                            // only on the facing.
                            DeviceCameraProfiles.CameraProfile cameraProfile =
                                    DeviceCameraProfiles.forSource(appropriateSource);

                            if (cameraProfile != null) {
                                // A profile needs a positive focalX and focalY.
                                if (cameraProfile.focalX > 0 && cameraProfile.focalY > 0) {
                                    cameraInfo.focalX = cameraProfile.focalX;
                                    cameraInfo.focalY = cameraProfile.focalY;
                                    cameraInfo.skew = cameraProfile.skew;

                                    return cameraInfo;
                                } else
                                    return null;
                            } else
                                return null;
                        } else
                            return null;
                    } else
                        return null;
                }
            }
        } catch (CameraAccessException ignored) {
        }

        return null;
    }

    private void applyCameraInfo(final CameraInfo info) {
        // Overwrites every live camera field. A null info, left by a facing whose checks failed,
        // throws here, and the callers report a camera that cannot be opened.
        this.cameraId = info.cameraId;
        // previewWidth and previewHeight size both the ImageReader and the frame check in the
        // image listener, so they must be set before the reader is created.
        this.previewWidth = info.width;
        this.previewHeight = info.height;
        this.orientation = info.sensorOrientation;
        this.iso = info.iso;
        this.exposureTimeNs = info.exposureTimeNs;
        this.focalX = info.focalX;
        this.focalY = info.focalY;
        this.skew = info.skew;
    }

    /**
     * Closes the open camera and reopens one chosen from newSource while holding the camera
     * permit, with the state moved from RUNNING to STARTING. Only a RUNNING decoder swaps; any
     * other state returns at once.
     */
    private void swapCamera(final VlcDecoderSource newSource) {
        synchronized (lock) { // Double lock
            if (getState() == DecoderState.RUNNING) {
                suppressStarted = true;

                if (setState(DecoderState.STARTING)) {
                    // From here onwards we are the only thread
                    // which can switch 'RUNNING' to another state
                } else
                    return;
            } else
                return;
        }

        try {
            if (cameraLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                // Set before the device is closed, so the onClosed caused by the close keeps the
                // permit for the reopen rather than releasing it and setting IDLE.
                swapping = true;

                if (captureSession != null) {
                    captureSession.close();
                    captureSession = null;
                }

                if (cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }

                if (imageReader != null) {
                    imageReader.close();
                    imageReader = null;
                }

                // Native state is finished before the next camera's dimensions are applied, and
                // initialized stays false until the new session's nativeInitCamera call.
                nativeFinishCamera();

                initialized = false;

                VlcDecoderSource nextCameraSource;
                // CAMERA_ANY toggles facings, so FRONT becomes BACK and BACK becomes FRONT. A
                // specific facing, as the retry paths pass with currentSource, reopens that same
                // facing.
                if (newSource == VlcDecoderSource.CAMERA_ANY) {
                    if (currentSource == VlcDecoderSource.CAMERA_FRONT)
                        nextCameraSource = VlcDecoderSource.CAMERA_BACK;
                    else
                        nextCameraSource = VlcDecoderSource.CAMERA_FRONT;
                } else
                    nextCameraSource = newSource;

                currentSource = nextCameraSource;

                // A stop that moved the state to HALTING while this thread held the permit is seen
                // here; then nothing is reopened and the permit is given back.
                if (getState() == DecoderState.STARTING) {
                    try {
                        applyCameraInfo(nextCameraSource == VlcDecoderSource.CAMERA_FRONT ?
                                frontInfo : backInfo);
                        // Reuses cameraHandler from onStart, since the camera thread keeps running
                        // across swaps.
                        imageReader = ImageReader.newInstance(previewWidth, previewHeight,
                                ImageFormat.YUV_420_888, 20);
                        imageReader.setOnImageAvailableListener(imageListener, cameraHandler);

                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                            return;

                        // Open camera
                        cameraManager.openCamera(cameraId, deviceStateCallback, cameraHandler);
                    } catch (Exception e) {
                        reportError(VlcDecoderError.ERROR_DECODER, true,
                                "Camera cannot be opened while swapping: " + e.toString());
                    }
                } else {
                    swapping = false;
                    cameraLock.release();
                }
            } else
                reportError(VlcDecoderError.ERROR_DECODER, true,
                        "Camera swapping locker timeout.");
        } catch (InterruptedException e) {
            reportError(VlcDecoderError.ERROR_DECODER, true,
                    "Camera swapping locker error: " + e.toString());
        }
    }

    /**
     * Sets up native processing for one session with the facing code and applied camera info. Its
     * result becomes initialized, which the image listener requires before passing any frame on.
     */
    private native boolean nativeInitCamera(final int source,
                                            final int previewWidth,
                                            final int previewHeight,
                                            final int sensorOrientation,
                                            final int focalX,
                                            final int focalY,
                                            final float skew);

    /**
     * Receives only the packed luma bytes, previewWidth times previewHeight of them.
     */
    private native void nativeProcessCameraBuffer(final byte[] frameBuffer);

    /**
     * Returns numeric settings by the CAMERA_PARAM_ keys; callers narrow the result to int or
     * float.
     */
    private native long nativeGetParam(int param);

    private native void nativeFinishCamera();

    /**
     * Returns null after reporting an error if any step fails.
     */
    private CaptureRequest buildCaptureRequest() {
        try {
            // The template and every control mode come from native code; only exposure time and
            // ISO come from the applied camera info.
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(
                    (int) nativeGetParam(CAMERA_PARAM_TEMPLATE_TYPE));

            builder.set(CaptureRequest.CONTROL_AWB_MODE,
                    (int) nativeGetParam(CAMERA_PARAM_AWB_MODE));
            builder.set(CaptureRequest.COLOR_CORRECTION_MODE,
                    (int) nativeGetParam(CAMERA_PARAM_CC_MODE));
            builder.set(CaptureRequest.CONTROL_AF_MODE,
                    (int) nativeGetParam(CAMERA_PARAM_AF_MODE));
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE,
                    (float) nativeGetParam(CAMERA_PARAM_LENS_DISTANCE));
            builder.set(CaptureRequest.CONTROL_AE_MODE,
                    (int) nativeGetParam(CAMERA_PARAM_AE_MODE));

            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTimeNs);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);

            // The reader surface is the only target, matching the single surface the session was
            // created with.
            builder.addTarget(imageReader.getSurface());

            return builder.build();
        } catch (Exception e) {
            reportError(VlcDecoderError.ERROR_DECODER, true,
                    "Camera capture request creation error: " + e.toString());
            return null;
        }
    }

    /**
     * Runs on the camera thread from onOpened while the opener still holds the permit, which
     * sessionStateCallback takes over on success. On CameraAccessException the permit is released
     * before swapCamera is called, since the swap waits for it. A null device only releases the
     * permit.
     */
    private void createCaptureSession() {
        if (cameraDevice != null) {
            try {
                cameraDevice.createCaptureSession(Arrays.asList(imageReader.getSurface()),
                        sessionStateCallback, cameraHandler);
            } catch (final CameraAccessException e) {
                cameraLock.release();

                if (openRetryCount < OPEN_RETRY_LIMIT) {
                    ++openRetryCount;
                    swapCamera(currentSource);
                } else
                    reportError(VlcDecoderError.ERROR_DECODER, true,
                            "Camera session creation error: " + e.toString());
            }
        } else
            cameraLock.release();
    }

    /**
     * Device callbacks run on cameraHandler. onOpened passes the device on to session creation,
     * onError and onDisconnected close it, and onClosed decides from swapping whether the permit
     * goes back.
     */
    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull final CameraDevice cd) {
            cameraDevice = cd;
            // Mismatches counted against a previous device do not count toward the limit for this
            // one.
            exposureMismatchCount = 0;
            createCaptureSession();
        }

        @Override
        public void onDisconnected(@NonNull final CameraDevice cd) {
            cd.close();
            // The close brings onClosed, which releases the permit. It is taken here when no
            // opener holds it, so that onClosed gives back one permit, the opener's or this one.
            cameraLock.tryAcquire();
            cameraDevice = null;
        }

        // The permit is released before the retry because swapCamera waits for it. Retries share
        // openRetryCount with session creation, and once three have been made the error is
        // reported instead.
        @Override
        public void onError(@NonNull final CameraDevice cd, int error) {
            cd.close();
            cameraLock.release();
            cameraDevice = null;

            if (openRetryCount < OPEN_RETRY_LIMIT) {
                ++openRetryCount;
                swapCamera(currentSource);
            } else
                reportError(VlcDecoderError.ERROR_DECODER, true,
                        "Camera state callback error: " + error);
        }

        // During a swap the permit stays held for the reopen and only swapping is cleared; after
        // any other close, such as one from onStop, the permit goes back and the state becomes
        // IDLE.
        @Override
        public void onClosed(@NonNull final CameraDevice cd) {
            if (swapping)
                swapping = false;
            else {
                cameraLock.release();
                setState(DecoderState.IDLE);
            }

            cameraDevice = null;
        }
    };

    /**
     * Session callbacks run on cameraHandler and release the permit held since the open or swap.
     */
    private CameraCaptureSession.StateCallback sessionStateCallback =
            new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull final CameraCaptureSession cameraSession) {
                    if (cameraDevice == null) {
                        cameraLock.release();
                        return;
                    }

                    try {
                        // When the session is ready, start the repeating capture.
                        if (getState() == DecoderState.STARTING) {
                            captureRequest = buildCaptureRequest();
                            captureSession = cameraSession;

                            // On Nexus 5 the capture results are watched by a capture callback
                            if (Build.MANUFACTURER.equals("LGE") &&
                                    Build.MODEL.equals("Nexus 5")) {
                                // Only on this one device model is captureCallback attached, so
                                // the exposure mismatch check and the restarts it triggers run
                                // there alone.
                                captureSession.setRepeatingRequest(captureRequest,
                                        captureCallback, cameraHandler);
                            } else {
                                captureSession.setRepeatingRequest(captureRequest,
                                        null, cameraHandler);
                            }

                            if (!setState(DecoderState.RUNNING))
                                onStop();

                            // The state is already RUNNING here, but the image listener drops
                            // frames until initialized becomes true from this call.
                            initialized = nativeInitCamera(
                                    currentSource == VlcDecoderSource.CAMERA_FRONT ?
                                            CAMERA_SOURCE_FRONT_FACING : CAMERA_SOURCE_BACK_FACING,
                                    previewWidth,
                                    previewHeight,
                                    orientation,
                                    focalX,
                                    focalY,
                                    skew);

                            // Invalidate uid and start the swap timer
                            setUid(NO_UID);
                        }

                        // Released after native init and the timer start, so a waiting stop or
                        // swap finds a fully started session.
                        cameraLock.release();
                    } catch (final CameraAccessException e) {
                        cameraLock.release();

                        reportError(VlcDecoderError.ERROR_DECODER, true,
                                "Camera capture request setting error: " + e.toString());
                    }
                }

                @Override
                public void onConfigureFailed(
                        @NonNull final CameraCaptureSession cameraCaptureSession) {
                    // Reported without the retry that device and session-creation errors get.
                    cameraLock.release();

                    reportError(VlcDecoderError.ERROR_DECODER, true,
                            "Camera configuration failed");
                }
            };

    /**
     * Counts capture results whose exposure time or ISO lies outside half to one and a half times
     * the requested value, only while the swap timer runs. The count resets only on open and after
     * each restart it triggers, so 30 mismatches need not be consecutive. For example, with
     * 33,333,333 ns requested, a result of 60,000,000 ns exceeds 50,000,000 and counts. Any
     * exception, such as a missing result key, is ignored.
     */
    private CameraCaptureSession.CaptureCallback captureCallback =
            new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                               @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    try {
                        if (startTimeMillis != 0 &&
                                (result.get(CaptureResult.SENSOR_EXPOSURE_TIME) >
                                        request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) * 1.5 ||
                                        result.get(CaptureResult.SENSOR_EXPOSURE_TIME) <
                                                request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) * 0.5 ||
                                        result.get(CaptureResult.SENSOR_SENSITIVITY) >
                                                request.get(CaptureRequest.SENSOR_SENSITIVITY) * 1.5 ||
                                        result.get(CaptureResult.SENSOR_SENSITIVITY) <
                                                request.get(CaptureRequest.SENSOR_SENSITIVITY) * 0.5) &&
                                ++exposureMismatchCount >= exposureMismatchLimit) {
                            exposureMismatchCount = 0;
                            swapCamera(currentSource);
                        }
                    } catch (Exception ignored) {
                    }
                }
            };

    /**
     * Runs on cameraHandler for each frame. A frame reaches native code only when the state is
     * RUNNING, native init succeeded and the image matches the applied size. Every acquired image
     * is closed on each path, so the reader's 20-image limit is not exhausted.
     */
    private ImageReader.OnImageAvailableListener imageListener =
            new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(final ImageReader reader) {
                    if (getState() != DecoderState.RUNNING)
                        return;

                    Image image = null;
                    try {
                        image = reader.acquireNextImage();

                        if (image == null)
                            return;
                    } catch (Exception e) {
                        return;
                    }

                    if (initialized &&
                            image.getWidth() == previewWidth &&
                            image.getHeight() == previewHeight) {
                        // Copy the luma plane only, row by row, without the padding that a row
                        // stride wider than the image adds
                        final byte[] frameBuffer = new byte[previewWidth * previewHeight];
                        final Image.Plane lumaPlane = image.getPlanes()[0];
                        final ByteBuffer luma = lumaPlane.getBuffer();
                        // For example, at 640x480 with a row stride of 704, row 1 is read from
                        // offset 704 and written at 640, and frameBuffer holds 307,200 bytes.
                        for (int row = 0; row < previewHeight; row++) {
                            luma.position(row * lumaPlane.getRowStride());
                            luma.get(frameBuffer, row * previewWidth, previewWidth);
                        }

                        // Closed before the native call because the luma bytes are already copied,
                        // which returns the buffer to the reader sooner.
                        image.close();

                        // After processing, a CAMERA_ANY decoder whose timer has run longer than
                        // the current facing's timeout swaps facing. For example, a front camera
                        // started at time t with no uid set by t plus 4001 ms switches to the back
                        // camera. The timer restarts when the new session is configured.
                        nativeProcessCameraBuffer(frameBuffer);

                        // Is "swap" required?
                        if (source == VlcDecoderSource.CAMERA_ANY &&
                                startTimeMillis != 0 &&
                                System.currentTimeMillis() - startTimeMillis > (
                                currentSource == VlcDecoderSource.CAMERA_BACK ?
                                        backTimeoutMs : frontTimeoutMs))
                            swapCamera(source);
                    } else
                        image.close();
                }
            };

    /**
     * Set by startCameraThread and cleared by stopCameraThread; camera, session, reader and
     * capture callbacks are all delivered through it.
     */
    private Handler cameraHandler;
    private HandlerThread cameraThread;
    private String cameraId;
    /**
     * Set in onOpened and cleared on close; onConfigured checks it to detect a device closed
     * before its session was ready.
     */
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /** Receives CameraInfo.exposureTimeNs. */
    private Long exposureTimeNs;
    private Integer iso;
    private int focalX;
    private int focalY;
    private float skew;
    private ImageReader imageReader;
    private CaptureRequest captureRequest;
    /**
     * True only after nativeInitCamera succeeded for the current session; cleared on every stop
     * and swap.
     */
    private boolean initialized = false;
    /**
     * Set by swapCamera before closing the device and cleared by the onClosed that follows,
     * telling onClosed to keep the permit.
     */
    private boolean swapping;

    /**
     * The requested source, fixed for the decoder's life; currentSource is the facing actually in
     * use.
     */
    private final VlcDecoderSource source;

    private VlcDecoderSource currentSource;
    private String label = "Camera";
    private Integer previewWidth = 0;
    private Integer previewHeight = 0;
    private Integer orientation;

    /**
     * Zero turns off both the facing swap and the exposure mismatch check; see setUid.
     */
    private long startTimeMillis = 0;
    /**
     * Time a facing may run without a uid before a CAMERA_ANY decoder swaps facing.
     */
    private long backTimeoutMs = 4000L;
    private long frontTimeoutMs = 4000L;
    private int exposureMismatchCount = 0;
    /**
     * Number of mismatching capture results that restarts the current camera.
     */
    private int exposureMismatchLimit = 30;
    /**
     * Shared by session creation and device errors and only ever incremented, so at most
     * OPEN_RETRY_LIMIT retries happen over the decoder's life.
     */
    private int openRetryCount = 0;

    private final CameraManager cameraManager;

    /**
     * Single permit owned by whichever open, swap or stop is in progress. It is often released by
     * a later callback rather than by the method that took it.
     */
    private final Semaphore cameraLock;

    /**
     * Static, so the state changes of every instance of this class synchronise on one monitor.
     */
    private static final Object lock = new Object();

    private static final String NAME = "VlcCameraDecoder";
    private static final String VERSION = "4.0";

    /**
     * Facing codes passed to nativeInitCamera, chosen from currentSource.
     */
    private static final int CAMERA_SOURCE_FRONT_FACING = 1;
    private static final int CAMERA_SOURCE_BACK_FACING = 2;

    /**
     * Keys passed to nativeGetParam; each call site shows which setting it reads.
     */
    private static final int CAMERA_PARAM_WIDTH_AND_HEIGHT = 0;
    private static final int CAMERA_PARAM_FPS_FRONT = 1;
    private static final int CAMERA_PARAM_FPS_BACK = 2;
    private static final int CAMERA_PARAM_ISO_FRONT = 3;
    private static final int CAMERA_PARAM_ISO_BACK = 4;
    private static final int CAMERA_PARAM_AWB_MODE = 5;
    private static final int CAMERA_PARAM_CC_MODE = 6;
    private static final int CAMERA_PARAM_AF_MODE = 7;
    private static final int CAMERA_PARAM_LENS_DISTANCE = 8;
    private static final int CAMERA_PARAM_AE_MODE = 9;
    private static final int CAMERA_PARAM_TEMPLATE_TYPE = 10;

    /**
     * Null when the facing was not requested or its checks failed; applyCameraInfo then throws and
     * the open or swap reports an error.
     */
    private CameraInfo backInfo;
    private CameraInfo frontInfo;

    private static final int OPEN_RETRY_LIMIT = 3;
}
