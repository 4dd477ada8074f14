package com.alnorix.vlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alnorix.vlc.VlcDecoder.MsgWhat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioDecoderTest {

    @Test
    public void microphoneSamplesGiveTheUidThenOneLoss() throws Exception {
        // Three buffers of light (the first is the decoder's warm-up), then flat samples.
        int[] buffers = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                boolean light = buffers[0]++ < 3;
                for (int i = 0; i < size; i++)
                    data[offset + i] = (short) (light && Signal.high(0x0A0BFF, i / 16) ? 12000 : -3000);
                return size;
            }
        });
        Signal.Messages messages = new Signal.Messages();
        VlcDecoder decoder = VlcDecoderFactory.getDecoder(
                VlcDecoder.VlcDecoderSource.AUDIO, RuntimeEnvironment.getApplication(), messages.handler);

        decoder.start();
        messages.idleUntil(() -> messages.count(MsgWhat.LOST) > 0 && buffers[0] > 10);
        decoder.stop();
        messages.idleUntil(() -> messages.count(MsgWhat.STOPPED) > 0);

        assertEquals(Arrays.asList(MsgWhat.STARTED.value, MsgWhat.UID.value, MsgWhat.LOST.value, MsgWhat.STOPPED.value),
                messages.what);
        assertEquals(VlcDecoder.VlcDecoderSource.AUDIO, messages.obj.get(0));
        assertArrayEquals(new byte[]{0x0A, 0x0B, (byte) 0xFF}, (byte[]) messages.obj.get(1));
    }
}
