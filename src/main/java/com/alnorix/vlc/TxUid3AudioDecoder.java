package com.alnorix.vlc;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

/**
 * Decoder that reads and processes audio data from the microphone.
 */
final class TxUid3AudioDecoder extends TxUid3Decoder
{
    private static final String version = "4.0";

    private static final String decoderName = "VlcAudioDecoder";
    private static final String dongleName="AudioDongle";

    // Number of samples read and discarded before buffers are passed to the native decoder
    private static final int warmupSamples = 1500;

    private static final int sampleRate = 44100;
    private static final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private static final int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;

    /**
     * The lock is static, so all instances share one monitor.
     */
    private static final Object lock = new Object();

    private AudioRecord recorder;
    private final int bufferSize;

    private int lastReadCount;
    private int samplesBuffered;

    private Thread thread = null;
    private boolean nativeReady = false;

    private boolean pending = false;

    public TxUid3AudioDecoder( Context context, Handler resultHandler, String groupName, int groupLocation) {
        super( context, resultHandler, groupName, groupLocation);
        bufferSize = AudioRecord.getMinBufferSize(sampleRate,channelConfig,audioFormat);
    }

    public TxUid3AudioDecoder( Context context, Handler.Callback resultHandler, String groupName, int groupLocation) {
        this( context, new Handler( resultHandler), groupName, groupLocation);
    }

    @Override
    protected void onStart() {
        synchronized (lock) {
            if( !setState( DecoderState.STARTING)) {
                return;
            }
        }
        thread = new Thread( recordingTask);
        thread.start();
    }

    @Override
    protected void onStop() {
        synchronized (lock) {
            DecoderState state = getState();
            if (state == DecoderState.RUNNING || state == DecoderState.STARTING) {
                // HALTING is set before the recorder is released, so the recording loop sees a
                // state other than RUNNING and exits.
                setState( DecoderState.HALTING);
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException ex) {
                    } finally {
                        // The recorder is released and cleared even if stop throws, because the
                        // loop treats null as stopped.
                        recorder.release();
                        recorder = null;
                    }
                }
                setState( DecoderState.IDLE);
                nativeFinishAudio();
                nativeReady = false;
            }
        }
    }

    @Override
    protected final VlcDecoder.VlcDecoderSource getSource() {
        return VlcDecoder.VlcDecoderSource.AUDIO;
    }

    @Override
    protected String getLibraryName() {
        return dongleName;
    }

    @Override
    protected String getDecoderName() {
        return decoderName;
    }

    @Override
    protected String getVersion() {
        return version;
    }

    private Runnable recordingTask = new Runnable() {
        // Thread handling microphone data
        @Override
        public void run() {
            synchronized (lock) {
                // A stop may have come in after the thread was created, so the state is checked
                // again before any recorder is opened.
                if( getState() != DecoderState.STARTING) {
                    return;
                }
            }

            boolean buffering = false;
            try {
                synchronized (lock) {
                    // Creating, starting and marking RUNNING happen under the lock, so onStop
                    // cannot slip in between them; if a stop already changed the state, setState's
                    // result leaves buffering false.
                    recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
                    recorder.startRecording();
                    buffering = setState( DecoderState.RUNNING);
                    nativeReady = nativeInitAudio( bufferSize);
                }
            } catch( IllegalArgumentException ex) {
                // There is no return here: buffering stays false, so the check below calls onStop.
                // Only the AudioRecord constructor throws this, so no recorder was created.
                reportError( VlcDecoderError.ERROR_DECODER, true, "AudioRecord: IllegalArgumentException");
            } catch( IllegalStateException ex) {
                // The recorder did not start: onStop releases it while the state is still
                // STARTING, since the ERROR state that follows keeps onStop out.
                onStop();
                reportError( VlcDecoderError.ERROR_DECODER, true, "Unable to start Geo-VLC recording");
                return;
            }

            if( !buffering) {
                // If its not buffering, the state was changed after it was initializing, so exit
                onStop();
                return;
            }

            lastReadCount = 0;
            samplesBuffered = 0;
            short[] buffer = new short[bufferSize];

            while (true) {
                if (Thread.interrupted()) {
                    reportError( VlcDecoderError.ERROR_DECODER, false, "Audio thread has been interrupted");
                    break;
                }
                // Once stopped, recorder will be immediately released, so a null value will indicate stopped
                synchronized (lock) {
                    // The read runs inside the lock, so onStop waits for the current read to
                    // return before releasing the recorder.
                    if (recorder == null || getState() != DecoderState.RUNNING) {
                        break;
                    } else {
                        lastReadCount = recorder.read(buffer, 0, buffer.length);
                    }
                }
                // Every error code, such as ERROR_INVALID_OPERATION or ERROR_DEAD_OBJECT, is
                // negative.
                if( lastReadCount < 0) {
                    reportError( VlcDecoderError.ERROR_DECODER, false, "Unable to read audio buffer");
                    break;
                } else if( samplesBuffered < warmupSamples) {
                    // Dispose of the read buffer, only sending the buffer to decoder once warmed up
                    samplesBuffered += lastReadCount;
                } else if( nativeReady) {
                    // Pass buffer to native
                    nativeProcessAudioBuffer( buffer, lastReadCount);
                }
            }

            if (getState() == DecoderState.RUNNING) {
                // If a stop hasn't already been executed...
                onStop();
            }
        }
    };

    /* native */ private native boolean nativeInitAudio( int buffer_size);
    /* native */ private native void nativeProcessAudioBuffer( short[] data, int read_count);
    /* native */ private native void nativeFinishAudio();
}
