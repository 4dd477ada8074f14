package com.alnorix.vlc;

/**
 * Class storing different types of errors that can be communicated by the VLC decoder.
 */
public class VlcDecoderError {
    @Deprecated
    public static final int ERROR_LICENSE_EXPIRED = 0;

    public static final int ERROR_PERMISSION_MISSING = 1;

    @Deprecated
    public static final int ERROR_INTERNET_ACCESS = 2;

    @Deprecated
    public static final int ERROR_NO_AUTHORIZED_DEVICES = 3;

    public static final int ERROR_DECODER = 4;

    /** {@link #ERROR_LICENSE_EXPIRED},
     *  {@link #ERROR_PERMISSION_MISSING},
     *  {@link #ERROR_INTERNET_ACCESS},
     *  {@link #ERROR_NO_AUTHORIZED_DEVICES},
     *  {@link #ERROR_DECODER} */
    public final int errorType;
    /**
     * Every factory error sets this to true. From a decoder, true means it has entered the
     * terminal ERROR state.
     */
    public final boolean fatalError;
    public final String errorDescription;

    /**
     * Package-private, so only this library creates instances.
     */
    VlcDecoderError(int errorType, boolean fatalError, String errorDescription){
        this.errorType = errorType;
        this.fatalError = fatalError;
        this.errorDescription = errorDescription;
    }
}
