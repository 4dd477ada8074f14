/*
 * Drives a decoder through the IDLE, BUSY, STARTING, RUNNING, HALTING and ERROR states, and turns
 * those states and the UIDs from native code into Handler messages (STARTED, STOPPED, UID, LOST,
 * ERROR). start() moves IDLE to BUSY and calls the subclass onStart(). stop() either hands off to
 * onStop() or returns BUSY straight to IDLE. setState() is the only writer of the state after
 * construction: it refuses moves the current state does not allow, never leaves ERROR, and sends
 * STARTED and STOPPED as side effects. Locks are taken in the order instance monitor,
 * LIFECYCLE_LOCK, STATE_LOCK, and both static locks are shared by every instance.
 */
package com.alnorix.vlc;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * Abstract base class for all TransX UID V3 decoders.
 */
abstract class TxUid3Decoder implements VlcDecoder {
    /**
     * Sentinel held in uid and reportedUid while nothing is detected; a native callback with this
     * value means the UID was lost.
     */
    protected static final int NO_UID = -1;

    private static final String TAG = "VLC_DECODER";

    private static final Object LIFECYCLE_LOCK = new Object();
    private static final Object STATE_LOCK = new Object();

    protected enum DecoderState {
        IDLE,
        BUSY,
        STARTING,
        RUNNING,
        HALTING,
        ERROR
    }

    private final Handler handler;

    /**
     * Written only by setState() and the constructor.
     */
    private DecoderState state;
    /**
     * Set by stop() and cleared only when setState() reaches IDLE; while it is set, start() does
     * nothing.
     */
    private boolean stopRequested;

    /**
     * If <tt>true</tt> the STARTED message is not sent on the next transition to
     * {@link DecoderState#RUNNING}, and the state may go from {@link DecoderState#RUNNING}
     * back to {@link DecoderState#STARTING}.
     */
    protected boolean suppressStarted;

    /** Last UID received from the native decoder */
    private int uid;
    /** UID last reported to the handler */
    private int reportedUid;

    protected final Context context;


    public TxUid3Decoder(Context context, Handler handler,
                         String groupName, int groupLocation) {
        this.handler = handler;
        this.context = context;

        this.state = DecoderState.IDLE;
        this.reportedUid = NO_UID;

        // Runs on every construction; the JVM ignores repeated loads of the same library name.
        System.loadLibrary("vlc_decoder");
    }

    @Override
    public synchronized void start() {
        // A start() that comes after stop() is ignored until the decoder has reached IDLE.
        if(stopRequested)
            return;

        synchronized (LIFECYCLE_LOCK){
            switch (getState()){
                case STARTING:
                case RUNNING:
                case HALTING:
                case ERROR:
                    return;
                // From IDLE the state becomes BUSY and control falls through to onStart(). A
                // decoder that is already BUSY also reaches onStart() through the default case.
                case IDLE:
                    //Set to busy
                    setState(DecoderState.BUSY);
                default: break;
            }

            onStart();
        }
    }

    @Override
    public synchronized void stop() {
        stopRequested = true;

        // IDLE and HALTING do nothing here, so stopRequested stays set. Leaving BUSY for IDLE
        // sends STOPPED and clears the flag.
        synchronized (LIFECYCLE_LOCK){
            switch (getState())
            {
                case RUNNING:
                case STARTING:
                    onStop();
                    break;
                case ERROR:
                    onStop();
                    break;
                case BUSY:
                    setState(DecoderState.IDLE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final synchronized void addGroupLocation(int groupLocation){}

    @Override
    public final synchronized boolean clearDecoderCache(){ return true; }

    protected void setUid(int uid) {
        this.uid = uid;
    }

    protected final void reportError(int errorType, boolean criticalError, String errorDetails) {

        if(criticalError){
            // stop() runs once setState has let go of STATE_LOCK: start() and stop() take their
            // locks before STATE_LOCK, so calling it with STATE_LOCK held could deadlock.
            DecoderState state = getState();
            // stop() runs only if the previous state was STARTING or RUNNING. From BUSY, IDLE or
            // HALTING the state simply becomes ERROR.
            if (setState(DecoderState.ERROR) &&
                    (state == DecoderState.STARTING || state == DecoderState.RUNNING))
                stop();
        }
        else {
            // A non-critical error on an active decoder stops it through onStop(). In any other
            // state it asks for IDLE, which setState() accepts only from HALTING or BUSY.
            DecoderState state = getState();
            switch (state) {
                case STARTING:
                case RUNNING:
                    stop();
                    break;
                default:
                    setState(DecoderState.IDLE);
                    break;
            }
        }

        // The ERROR message is sent in every branch, after the state change.
        handler.sendMessage(handler.obtainMessage(
                VlcDecoder.MsgWhat.ERROR.value,
                new VlcDecoderError(errorType, criticalError, errorDetails)
        ));
    }

    protected final DecoderState getState() {
        synchronized (STATE_LOCK){
            return this.state;
        }
    }

    /**
     * Returns true when the move is applied and false when it is refused. Once the state is ERROR
     * every call returns false, so ERROR is final for the instance.
     */
    protected final boolean setState(DecoderState s) {
        synchronized (STATE_LOCK){
            if(state==DecoderState.ERROR)return false;
            switch (s){
                case IDLE:
                    // Each accepted move into IDLE comes from HALTING or BUSY, sends STOPPED and
                    // clears stopRequested, so start() works again.
                    if (state!=DecoderState.HALTING&&state!=DecoderState.BUSY)
                        return false;
                    if(getState()!=DecoderState.IDLE){
                        Log.i(TAG, "VLC decoder stopped [" + getDecoderName() + "]");
                        handler.sendEmptyMessage(VlcDecoder.MsgWhat.STOPPED.value);
                    }
                    if(stopRequested)
                        stopRequested = false;
                    break;
                case BUSY:
                    if(state!=DecoderState.IDLE)
                        return false;
                    break;
                case HALTING:
                    if(state!=DecoderState.STARTING&&state!=DecoderState.RUNNING)
                        return false;
                    // Resetting uid means the first native UID after a later start is compared
                    // against NO_UID.
                    if (uid != NO_UID)
                        setUid(NO_UID);
                    break;
                case STARTING:
                    // STARTING is entered from BUSY, or from RUNNING only when suppressStarted is
                    // set.
                    if(state!=DecoderState.BUSY&&(state!=DecoderState.RUNNING||!suppressStarted))
                        return false;
                    setUid(NO_UID);
                    break;
                case RUNNING:
                    if(state!=DecoderState.STARTING)
                        return false;
                    // The flag is consumed here, so only one transition skips the STARTED message.
                    if (suppressStarted)
                        suppressStarted = false;
                    else{
                        handler.sendMessage(handler.obtainMessage(VlcDecoder.MsgWhat.STARTED.value, getSource()));
                        Log.i(TAG, "VLC decoder started [" + getDecoderName() + " v" + getVersion() + "]");
                    }
                    break;
                case ERROR:
                    // ERROR is accepted from every other state. From RUNNING or STARTING it is
                    // written here and returns early; otherwise control falls through to the
                    // common write below.
                    switch (state){
                        case RUNNING:
                        case STARTING:
                            // The state is written before reportError calls stop(), so that stop()
                            // takes its ERROR branch, and any setState made during onStop is refused.
                            state = DecoderState.ERROR;
                            return true;
                        default: break;
                    }
                    break;
            }
            state = s;
            return true;
        }
    }

    /**
     * Called from native code when the detected UID changes.
     */
    @SuppressWarnings("unused")
    private final synchronized void retNativeNewUid(int uid) {
        //Redundancy Condition
        if (getState() != DecoderState.RUNNING || uid == this.uid)
            return;

        // Example: after 0x123456 was reported, a native -1 sends LOST once and resets
        // reportedUid. A second -1 is already filtered out because it equals uid.
        if (uid == NO_UID) {
            if (reportedUid != NO_UID) { //prevent duplicate lost uid messages
                handler.sendEmptyMessage(VlcDecoder.MsgWhat.LOST.value);
                reportedUid = NO_UID;
            }
        }
        else {
            handler.sendMessage(handler.obtainMessage(VlcDecoder.MsgWhat.UID.value, toUidBytes(uid)));
            reportedUid = uid;
        }

        setUid(uid);
    }

    /**
     * Keeps the low 24 bits in big-endian order and drops the top byte, e.g. 0x00123456 becomes
     * {0x12, 0x34, 0x56}.
     */
    private static final byte[] toUidBytes(int uid) {
        return new byte[]{(byte) (uid>>>16), (byte) (uid>>>8), (byte) (uid>>>0)};
    }



    /* SUB-CLASS OVERRIDE */

    protected abstract void onStart();

    protected abstract void onStop();

    /**
     * Becomes the object of the STARTED message.
     */
    protected abstract VlcDecoder.VlcDecoderSource getSource();

    protected abstract String getLibraryName();

    /**
     * Used, together with getVersion(), only in the start and stop log lines.
     */
    protected abstract String getDecoderName();

    protected abstract String getVersion();
}
