package com.solroro.cloud.push;

/**
 * Raised when the push service cannot do what was asked of it.
 */
public class PushServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public PushServiceException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is reported too.
     */
    public PushServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
