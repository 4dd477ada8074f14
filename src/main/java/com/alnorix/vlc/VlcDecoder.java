package com.alnorix.vlc;

/**
 * Interface for all decoders objects for Geo-VLC
 */
public interface VlcDecoder {

    /** Starts the decoder */
    void start();

    /** Stops the decoder */
    void stop();

    /**
     * @param groupLocation Location ID
     * @deprecated NOP
     */
    @Deprecated
    void addGroupLocation(int groupLocation);

    /**
     * @return <tt>true</tt>
     * @deprecated NOP
     */
    @Deprecated
    boolean clearDecoderCache();

    /**
     * Message ids sent back to the calling parent activity handler.
     */
    enum MsgWhat {
        /** Decoder services has correctly started */
        STARTED(0),
        /** Uid has changed */
        UID(1),
        /** Last detected UID has been lost */
        LOST(2),
        /** Decoder services has been stopped */
        STOPPED(3),
        /** Error detected by VLC decoder */
        ERROR(4),
        /** VLC decoder background info message */
        INFO(5);

        /**
         * Sent as Message.what. UID carries a 3-byte array, STARTED carries the source, and ERROR
         * carries a VlcDecoderError.
         */
        public final int value;

        MsgWhat(int value) {
            this.value = value;
        }
    }

    /**
     * Audio and CAMERA sources supported by the library
     */
    enum VlcDecoderSource {
        /**
         * The factory resolves AUTO to a concrete source before creating a decoder.
         */
        AUTO,
        AUDIO,
        CAMERA_ANY,
        CAMERA_BACK,
        CAMERA_FRONT
    }
}
