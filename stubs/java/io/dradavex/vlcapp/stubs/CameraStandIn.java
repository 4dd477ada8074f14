package io.dradavex.vlcapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the camera device. Robolectric's camera2 shadows open a camera and configure a
 * session, but produce no frame, and their images have no planes. install() adds a front and a
 * back camera to Robolectric's CameraManager on a device that DeviceCameraProfiles lists; show()
 * delivers a YUV_420_888 image of the reader's size, each row filled with its light level, into
 * the ImageReader that the running capture session's repeating request targets. The shadows below
 * are registered for all tests in robolectric.properties.
 */
public final class CameraStandIn {
    private static volatile CaptureRequest repeating;
    /** Bytes after each luma row of the images' Y plane, as devices pad rows to their alignment. */
    public static volatile int rowPadding;
    private static final Map<Surface, ShadowReader> readers = new ConcurrentHashMap<>();

    private CameraStandIn() {}

    /** A Samsung SM-G930F with camera "0" at the back and "1" at the front. */
    public static void install(Context context) {
        rowPadding = 0;
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G930F");
        CameraManager cameraManager = context.getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(cameraManager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270));
    }

    private static CameraCharacteristics characteristics(int facing, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES,
                new int[]{CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
                .build());
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(10_000L, 1_000_000_000L));
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        return characteristics;
    }

    /** The running session's repeating request, or null. */
    public static CaptureRequest repeatingRequest() {
        return repeating;
    }

    /** The surface of a reader that the running session targets, or null. */
    private static Surface target() {
        CaptureRequest request = repeating;
        for (Surface surface : request == null ? Collections.<Surface>emptyList() : request.getTargets())
            if (readers.containsKey(surface))
                return surface;
        return null;
    }

    /** The image height of the running session's reader, or 0 when no session is running. */
    public static int height() {
        Surface surface = target();
        return surface == null ? 0 : readers.get(surface).imageReader.getHeight();
    }

    /**
     * Delivers one image whose row r has the light level rowLevels[r] (0 past its end), unsigned.
     * Returns false when no running session targets a reader.
     */
    public static boolean show(byte[] rowLevels) {
        Surface surface = target();
        if (surface == null)
            return false;
        readers.get(surface).frames.add(rowLevels.clone());
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        return true;
    }

    /**
     * Notes the running session's repeating request. A session's close, also called when the
     * garbage collector finalizes a session of an earlier run, ends only its own request.
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class ShadowSession extends ShadowCameraCaptureSessionImpl {
        private CaptureRequest own;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) throws CameraAccessException {
            own = request;
            repeating = request;
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        @Override
        protected void close() {
            if (repeating == own)
                repeating = null;
            super.close();
        }
    }

    /** Hands each image it acquires the next frame shown to it. */
    @Implements(ImageReader.class)
    public static class ShadowReader extends ShadowImageReader {
        private final Queue<byte[]> frames = new ConcurrentLinkedQueue<>();
        @RealObject private ImageReader imageReader;

        @Implementation
        @Override
        protected Surface nativeGetSurface() {
            Surface surface = super.nativeGetSurface();
            readers.put(surface, this);
            return surface;
        }

        @Implementation
        @Override
        protected int nativeImageSetup(Image image) {
            int result = super.nativeImageSetup(image);
            if (result == 0) {
                ShadowImage shadowImage = Shadow.extract(image);
                shadowImage.rows = frames.poll();
            }
            return result;
        }

        @Implementation
        @Override
        protected void close() {
            readers.values().remove(this);
            super.close();
        }
    }

    /** An acquired image: the Y plane holds its rows' levels (padding bytes dark), U and V are neutral. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowImage extends ShadowImageReader.ShadowSurfaceImage {
        private byte[] rows;

        @Implementation
        protected Image.Plane[] getPlanes() {
            int width = getWidth();
            int height = getHeight();
            int stride = width + rowPadding;
            byte[] luma = new byte[stride * height];
            for (int row = 0; rows != null && row < Math.min(height, rows.length); row++)
                Arrays.fill(luma, row * stride, row * stride + width, rows[row]);
            byte[] chroma = new byte[width / 2 * (height / 2)];
            Arrays.fill(chroma, (byte) 128);
            return new Image.Plane[]{plane(luma, stride), plane(chroma, width / 2), plane(chroma.clone(), width / 2)};
        }

        private static Image.Plane plane(byte[] bytes, int rowStride) {
            return new Image.Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
            };
        }
    }
}
