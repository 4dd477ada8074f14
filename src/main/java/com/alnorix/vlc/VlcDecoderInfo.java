package com.alnorix.vlc;

/**
 * Class storing different types of an informative message communicated by the VLC decoder.
 */
public class VlcDecoderInfo {
    @Deprecated
    public static final int INFO_INTERNET_ACCESS = 0;

    @Deprecated
    public static final int INFO_DECODER_NOT_STOPPED = 1;

    /** {@link #INFO_INTERNET_ACCESS},
     *  {@link #INFO_DECODER_NOT_STOPPED} */
    public final int infoType;
    /**
     * Both info types are deprecated, and the constructor is package-private.
     */
    public final String infoDescription;

    VlcDecoderInfo(int infoType, String infoDescription) {
        this.infoType = infoType;
        this.infoDescription = infoDescription;
    }
}
