/*
 * Checks TxUid3Decoder's state and message rules with ManualDecoder, which reaches RUNNING inside
 * start() but stops only as far as HALTING. Tests finish a stop themselves with setState(IDLE).
 * UIDs are fed through the private callback retNativeNewUid via reflection. Messages go to a
 * Signal.Messages handler and are read after idling the main looper. The rules covered are: UIDs
 * sent only while running and on change, one LOST, the same UID sent again after a restart, start
 * ignored while HALTING, and a critical error being terminal. A critical error from another thread
 * must also leave the state readable while stop() runs.
 */
package com.alnorix.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnorix.vlc.VlcDecoder.MsgWhat;

import io.dradavex.vlcapp.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;

/** The TxUid3Decoder rules that both decoders rest on. */
@RunWith(RobolectricTestRunner.class)
public class DecoderRulesTest {

    /** Starts at once; stops as far as HALTING, and to IDLE only when the test says. */
    static class ManualDecoder extends TxUid3Decoder {
        ManualDecoder(Signal.Messages messages) {
            super(RuntimeEnvironment.getApplication(), messages.handler, "", 0);
        }

        /**
         * Both states are set synchronously, so start() returns with the decoder already RUNNING,
         * which the tests rely on.
         */
        @Override protected void onStart() { setState(DecoderState.STARTING); setState(DecoderState.RUNNING); }
        /**
         * Stops short of IDLE, so a test can hold the decoder in HALTING and try a start there.
         */
        @Override protected void onStop() { setState(DecoderState.HALTING); }
        @Override protected VlcDecoderSource getSource() { return VlcDecoderSource.AUDIO; }
        @Override protected String getLibraryName() { return "test"; }
        @Override protected String getDecoderName() { return "test"; }
        @Override protected String getVersion() { return "0"; }

        void nativeUid(int uid) throws Exception {
            // Looks the callback up by name and int parameter; it must match the private method in
            // TxUid3Decoder.
            Method callback = TxUid3Decoder.class.getDeclaredMethod("retNativeNewUid", int.class);
            callback.setAccessible(true);
            callback.invoke(this, uid);
        }
    }

    private final AndroidHost android = new AndroidHost(RuntimeEnvironment.getApplication());
    private final Signal.Messages messages = new Signal.Messages();
    private final ManualDecoder decoder = new ManualDecoder(messages);

    @Test
    public void uidsAreSentOnChangeAndALossOnce() throws Exception {
        decoder.nativeUid(7);                  // not running yet: dropped
        decoder.start();
        decoder.nativeUid(7);
        decoder.nativeUid(7);                  // the same UID again: not sent
        decoder.nativeUid(8);
        // The first NO_UID after a UID gives one LOST; the second gives nothing.
        decoder.nativeUid(TxUid3Decoder.NO_UID);
        decoder.nativeUid(TxUid3Decoder.NO_UID);
        android.idle();

        // Two UID messages, for 7 and for 8, and one LOST for the two NO_UIDs.
        assertEquals(Arrays.asList(MsgWhat.STARTED.value, MsgWhat.UID.value, MsgWhat.UID.value, MsgWhat.LOST.value),
                messages.what);
    }

    @Test
    public void theSameUidIsSentAgainAfterARestart() throws Exception {
        decoder.start();
        decoder.nativeUid(7);
        decoder.stop();
        // Completes the stop by hand, since ManualDecoder only reaches HALTING.
        decoder.setState(TxUid3Decoder.DecoderState.IDLE);
        decoder.start();
        decoder.nativeUid(7);
        android.idle();

        // The UID 7 after the restart is sent again, so the last sent UID is not carried from one
        // run to the next.
        assertEquals(2, messages.count(MsgWhat.UID));
    }

    @Test
    public void startIsIgnoredWhileAStopIsPending() {
        decoder.start();
        decoder.stop();
        // This start comes while HALTING and is dropped, so the state stays unchanged.
        decoder.start();
        assertEquals(TxUid3Decoder.DecoderState.HALTING, decoder.getState());

        decoder.setState(TxUid3Decoder.DecoderState.IDLE);
        decoder.start();
        assertEquals(TxUid3Decoder.DecoderState.RUNNING, decoder.getState());
    }

    @Test
    public void aCriticalErrorIsTerminal() {
        decoder.start();
        // The true argument marks the error critical.
        decoder.reportError(VlcDecoderError.ERROR_DECODER, true, "broken");
        decoder.start();
        android.idle();

        assertEquals(TxUid3Decoder.DecoderState.ERROR, decoder.getState());
        // The ERROR message is found by its position in what, since STARTED comes before it.
        VlcDecoderError error = (VlcDecoderError) messages.obj.get(messages.what.indexOf(MsgWhat.ERROR.value));
        assertTrue(error.fatalError);
        assertEquals(VlcDecoderError.ERROR_DECODER, error.errorType);
    }

    @Test
    public void aCriticalErrorFromAnotherThreadDuringAStopLeavesTheStateFree() throws Exception {
        // One-element arrays let the worker's lambda and the anonymous subclass refer to each
        // other before both exist.
        ManualDecoder[] decoder = new ManualDecoder[1];
        Thread worker = new Thread(() -> decoder[0].reportError(VlcDecoderError.ERROR_DECODER, true, "worker"));
        boolean[] stateFree = new boolean[1];
        decoder[0] = new ManualDecoder(messages) {
            @Override protected void onStop() {
                // Only the first onStop runs the check, since the worker can be started just once;
                // any later call goes straight to the parent.
                if (worker.getState() == Thread.State.NEW) {
                    // The worker reports its error, and waits, while this thread is inside stop().
                    // If the worker holds the state meanwhile, the setState below waits forever.
                    worker.start();
                    // Spins until the worker is BLOCKED on a monitor, the wait described above.
                    while (worker.getState() != Thread.State.BLOCKED)
                        Thread.onSpinWait();
                    // getState runs on a third thread; if it hasn't finished within two seconds,
                    // the blocked worker is holding the state.
                    Thread reader = new Thread(this::getState);
                    reader.start();
                    try {
                        reader.join(2000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    stateFree[0] = !reader.isAlive();
                    // Returning without super.onStop() avoids the endless wait, and the assertion
                    // on stateFree fails instead.
                    if (!stateFree[0])
                        return;
                }
                super.onStop();
            }
        };
        decoder[0].start();
        decoder[0].stop();
        // Gives the worker up to five seconds to finish its report after stop() has returned.
        worker.join(5000);

        assertTrue(stateFree[0]);
        // The critical error wins over the stop: the final state is ERROR, not HALTING.
        assertEquals(TxUid3Decoder.DecoderState.ERROR, decoder[0].getState());
    }
}
