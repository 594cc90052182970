package com.tapsdk.payment.exceptions;

import com.tds.common.net.exception.ServerException;

/**
 * A failed payment request; message is what the sheet shows: the server's message for an error
 * answer, else the throwable itself.
 */
public class TapPaymentException extends Exception {

    public final String message;

    public TapPaymentException(Throwable throwable) {
        super(throwable);
        this.message = throwable instanceof ServerException ? throwable.getMessage() : String.valueOf(throwable);
    }
}
