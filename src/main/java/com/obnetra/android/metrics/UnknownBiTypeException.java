/*
 * Unchecked exception for an unrecognised metrics record type. Callers need not declare it, and
 * its four constructors only pass the message and cause to RuntimeException.
 */
package com.obnetra.android.metrics;

public class UnknownBiTypeException extends RuntimeException {

    private static final long serialVersionUID = 4068325015222208077L;

    public UnknownBiTypeException() { }
    
    public UnknownBiTypeException(String detailMessage) {
        super(detailMessage);
    }

    public UnknownBiTypeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UnknownBiTypeException(Throwable throwable) {
        super(throwable);
    }
}
