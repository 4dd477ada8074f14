/*
 * Runs the audio decoder end to end under Robolectric, with ShadowAudioRecord fed by a scripted
 * source in place of microphone input. Each test builds the decoder through VlcDecoderFactory with
 * a Signal.Messages handler on the main looper. It starts the decoder and then pumps AndroidHost
 * until the awaited message arrives. The first test checks the message order when a UID is found
 * and then lost; the second checks that a failing read ends the run with a non-fatal error.
 */
package com.alnorix.vlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioRecord;

import com.alnorix.vlc.VlcDecoder.MsgWhat;

import io.dradavex.vlcapp.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioDecoderTest {
    private final AndroidHost android = new AndroidHost(RuntimeEnvironment.getApplication());

    @Test
    public void microphoneSamplesGiveTheUidThenOneLoss() throws Exception {
        // Three buffers of light (the first is the decoder's warm-up), then flat samples.
        Signal.Microphone microphone = new Signal.Microphone(0x0A0BFF, 3);
        // Every AudioRecord the decoder reads from draws its samples from microphone, which also
        // counts the reads.
        ShadowAudioRecord.setSourceProvider(record -> microphone);
        Signal.Messages messages = new Signal.Messages();
        VlcDecoder decoder = VlcDecoderFactory.getDecoder(
                VlcDecoder.VlcDecoderSource.AUDIO, RuntimeEnvironment.getApplication(), messages.handler);

        decoder.start();
        // Requiring more than ten reads lets the decoder read several flat buffers after the loss,
        // so the assertion below would catch a second LOST or a repeated UID.
        android.idleUntil(() -> messages.count(MsgWhat.LOST) > 0 && microphone.reads > 10);
        decoder.stop();
        // stop() finishes asynchronously, so the looper is pumped until STOPPED reaches the
        // handler.
        android.idleUntil(() -> messages.count(MsgWhat.STOPPED) > 0);

        assertEquals(Arrays.asList(MsgWhat.STARTED.value, MsgWhat.UID.value, MsgWhat.LOST.value, MsgWhat.STOPPED.value),
                messages.what);
        assertEquals(VlcDecoder.VlcDecoderSource.AUDIO, messages.obj.get(0));
        // The 24-bit UID 0x0A0BFF arrives as its three bytes, high byte first: 0x0A, 0x0B, 0xFF.
        assertArrayEquals(new byte[]{0x0A, 0x0B, (byte) 0xFF}, (byte[]) messages.obj.get(1));
    }

    @Test
    public void aFailedReadStopsTheDecoderWithAnError() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read fails, so the decoder never receives a sample.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        Signal.Messages messages = new Signal.Messages();
        VlcDecoder decoder = VlcDecoderFactory.getDecoder(
                VlcDecoder.VlcDecoderSource.AUDIO, RuntimeEnvironment.getApplication(), messages.handler);

        decoder.start();
        android.idleUntil(() -> messages.count(MsgWhat.ERROR) > 0);

        // STOPPED comes before ERROR: the failed read ends the run first, and the error is
        // reported after it.
        assertEquals(Arrays.asList(MsgWhat.STARTED.value, MsgWhat.STOPPED.value, MsgWhat.ERROR.value), messages.what);
        VlcDecoderError error = (VlcDecoderError) messages.obj.get(2);
        assertEquals(VlcDecoderError.ERROR_DECODER, error.errorType);
        // A failed read is not fatal, so the decoder could be started again.
        assertFalse(error.fatalError);
    }
}
