/*
 * Stand-in for the decoder maker's native library libvlc_decoder.so, which can't be had here. It
 * implements the natives that TxUid3AudioDecoder and TxUid3CameraDecoder declare, decodes for real
 * from the samples and rows it is handed, and calls back TxUid3Decoder.retNativeNewUid(int).
 *
 * Its signal scheme:
 * - Light level over time: microphone = the samples in order; camera = the mean luma of each image
 *   row, top to bottom (rolling shutter).
 * - Threshold: the midpoint of the buffer's min and max. A buffer whose max - min is under 1/32 of
 *   full scale has no light signal: it reports NO_UID (-1).
 * - Slots: 16 samples (microphone) or 4 rows (camera) each, read at the slot's centre; high = above
 *   the threshold.
 * - Frame: 8 sync slots high-high-high-high-low-low-low-low, then the 24 UID bits, most significant
 *   first, each bit two slots (1 = high,low; 0 = low,high). The transmitter repeats its frame back
 *   to back.
 * - A buffer with a whole valid frame reports its UID; one with a signal but no whole valid frame
 *   reports nothing.
 * nativeGetParam answers a fixed table of camera settings.
 */
#include <jni.h>
#include <stdlib.h>

#define NO_UID (-1)
#define NOTHING (-2)
#define UID_BITS 24
#define SYNC_SLOTS 8
#define FRAME_SLOTS (SYNC_SLOTS + 2 * UID_BITS)
#define AUDIO_SLOT 16
#define CAMERA_SLOT 4

static int camera_width;
static int camera_height;

static int is_high(const int *level, int threshold, int first, int slot, int k)
{
    return level[first + k * slot + slot / 2] > threshold;
}

/* The UID of the frame whose first slot starts at index first, or NOTHING. */
static int frame_at(const int *level, int threshold, int first, int slot)
{
    int uid = 0;
    for (int k = 0; k < SYNC_SLOTS; k++)
        if (is_high(level, threshold, first, slot, k) != (k < SYNC_SLOTS / 2))
            return NOTHING;
    for (int bit = 0; bit < UID_BITS; bit++) {
        int a = is_high(level, threshold, first, slot, SYNC_SLOTS + 2 * bit);
        int b = is_high(level, threshold, first, slot, SYNC_SLOTS + 2 * bit + 1);
        if (a == b)
            return NOTHING;
        uid = (uid << 1) | a;
    }
    return uid;
}

static int decode(const int *level, int count, int full_scale, int slot)
{
    if (count <= 0)
        return NO_UID;
    int min = level[0], max = level[0];
    for (int i = 1; i < count; i++) {
        if (level[i] < min) min = level[i];
        if (level[i] > max) max = level[i];
    }
    if (max - min < full_scale / 32)
        return NO_UID;
    int threshold = min + (max - min) / 2;
    /* The slot boundaries are unknown: try each phase, then each slot as the frame's start. */
    for (int phase = 0; phase < slot; phase++) {
        int slots = (count - phase) / slot;
        for (int start = 0; start + FRAME_SLOTS <= slots; start++) {
            int uid = frame_at(level, threshold, phase + start * slot, slot);
            if (uid != NOTHING)
                return uid;
        }
    }
    return NOTHING;
}

static void report(JNIEnv *env, jobject decoder, int uid)
{
    if (uid == NOTHING)
        return;
    jclass base = (*env)->FindClass(env, "com/alnorix/vlc/TxUid3Decoder");
    jmethodID callback = (*env)->GetMethodID(env, base, "retNativeNewUid", "(I)V");
    (*env)->CallVoidMethod(env, decoder, callback, (jint) uid);
}

JNIEXPORT jboolean JNICALL
Java_com_alnorix_vlc_TxUid3AudioDecoder_nativeInitAudio(JNIEnv *env, jobject thiz, jint buffer_size)
{
    return buffer_size > 0;
}

JNIEXPORT void JNICALL
Java_com_alnorix_vlc_TxUid3AudioDecoder_nativeProcessAudioBuffer(JNIEnv *env, jobject thiz,
                                                                 jshortArray data, jint read_count)
{
    jsize length = (*env)->GetArrayLength(env, data);
    int count = read_count < length ? read_count : length;
    if (count < 0)
        count = 0;
    int *level = malloc(sizeof(int) * (count + 1));
    jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
    for (int i = 0; i < count; i++)
        level[i] = samples[i];
    (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
    int uid = decode(level, count, 65536, AUDIO_SLOT);
    free(level);
    report(env, thiz, uid);
}

JNIEXPORT void JNICALL
Java_com_alnorix_vlc_TxUid3AudioDecoder_nativeFinishAudio(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jboolean JNICALL
Java_com_alnorix_vlc_TxUid3CameraDecoder_nativeInitCamera(JNIEnv *env, jobject thiz, jint source,
                                                         jint preview_width, jint preview_height,
                                                         jint sensor_orientation, jint focal_x,
                                                         jint focal_y, jfloat skew)
{
    camera_width = preview_width;
    camera_height = preview_height;
    return preview_width > 0 && preview_height > 0;
}

JNIEXPORT void JNICALL
Java_com_alnorix_vlc_TxUid3CameraDecoder_nativeProcessCameraBuffer(JNIEnv *env, jobject thiz,
                                                                   jbyteArray frame)
{
    int width = camera_width, height = camera_height;
    if (width <= 0 || (*env)->GetArrayLength(env, frame) < (jsize) width * height)
        return;
    int *level = malloc(sizeof(int) * (height + 1));
    jbyte *luma = (*env)->GetByteArrayElements(env, frame, NULL);
    for (int row = 0; row < height; row++) {
        long sum = 0;
        for (int x = 0; x < width; x++)
            sum += (unsigned char) luma[row * width + x];
        level[row] = (int) (sum / width);
    }
    (*env)->ReleaseByteArrayElements(env, frame, luma, JNI_ABORT);
    int uid = decode(level, height, 256, CAMERA_SLOT);
    free(level);
    report(env, thiz, uid);
}

/* Keys as TxUid3CameraDecoder's CAMERA_PARAM_* constants; values as android.hardware.camera2. */
JNIEXPORT jlong JNICALL
Java_com_alnorix_vlc_TxUid3CameraDecoder_nativeGetParam(JNIEnv *env, jobject thiz, jint param)
{
    switch (param) {
        case 0: return 640 * 480;   /* WIDTH_AND_HEIGHT: the wanted frame area */
        case 1:                     /* FPS_FRONT */
        case 2: return 30;          /* FPS_BACK */
        case 3:                     /* ISO_FRONT */
        case 4: return 100;         /* ISO_BACK */
        case 5: return 0;           /* AWB_MODE: CONTROL_AWB_MODE_OFF */
        case 6: return 1;           /* CC_MODE: COLOR_CORRECTION_MODE_FAST */
        case 7: return 0;           /* AF_MODE: CONTROL_AF_MODE_OFF */
        case 8: return 0;           /* LENS_DISTANCE */
        case 9: return 0;           /* AE_MODE: CONTROL_AE_MODE_OFF */
        case 10: return 1;          /* TEMPLATE_TYPE: TEMPLATE_PREVIEW */
        default: return 0;
    }
}

JNIEXPORT void JNICALL
Java_com_alnorix_vlc_TxUid3CameraDecoder_nativeFinishCamera(JNIEnv *env, jobject thiz)
{
    camera_width = 0;
    camera_height = 0;
}
