package com.alnorix.vlc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;

/** A transmitter repeating a UID in the stand-in decoder's scheme, and the decoder's messages. */
public final class Signal {
    private static final int FRAME_SLOTS = 8 + 2 * 24;

    /** Whether slot n of the repeated frame of uid is high. */
    public static boolean high(int uid, int slot) {
        int s = slot % FRAME_SLOTS;
        if (s < 8)
            return s < 4;
        boolean one = ((uid >> (23 - (s - 8) / 2)) & 1) == 1;
        return ((s - 8) % 2 == 0) == one;
    }

    /** A microphone that hears the transmitter for its first reads, then flat samples. */
    public static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int uid;
        private final int lightReads;
        public volatile int reads;

        public Microphone(int uid, int lightReads) {
            this.uid = uid;
            this.lightReads = lightReads;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            boolean light = reads++ < lightReads;
            for (int i = 0; i < size; i++)
                data[offset + i] = (short) (light && high(uid, i / 16) ? 12000 : -3000);
            return size;
        }
    }

    /** Messages a decoder sends to its handler on the main looper, as what and obj. */
    public static final class Messages {
        public final List<Integer> what = new ArrayList<>();
        public final List<Object> obj = new ArrayList<>();
        public final Handler handler = new Handler(Looper.getMainLooper(), this::add);

        private boolean add(Message message) {
            what.add(message.what);
            obj.add(message.obj);
            return true;
        }

        public int count(VlcDecoder.MsgWhat kind) {
            int n = 0;
            for (int w : what)
                if (w == kind.value) n++;
            return n;
        }
    }
}
