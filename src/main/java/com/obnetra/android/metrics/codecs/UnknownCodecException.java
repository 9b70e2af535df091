package com.obnetra.android.metrics.codecs;

/**
 * Exception that is thrown whenever an unknown codec is passed to codec reporting
 */
public class UnknownCodecException extends RuntimeException {

    /**
     * Serial UID
     */
    private static final long serialVersionUID = 4894426843295111709L;
    
    /**
     * Constructs a new UnknownCodecException with the unknown codec listed
     * 
     * @param codec Codec number
     */
    public UnknownCodecException(int codec) {
        // The message names only the numeric ID that was rejected.
        super("An unknown codec ID was passed to the Codec Reporting: " + codec);
    }

}
