/*
 * Checked exception that callers must declare or catch; each constructor hands its arguments
 * unchanged to Exception, including the protected one that sets suppression and stack-trace
 * recording.
 */
package com.ixleria.app.client.data.model.exceptions;

public class ReinstateLicenseException extends Exception {

    public ReinstateLicenseException() {
        super();
    }

    public ReinstateLicenseException(String message) {
        super(message);
    }

    public ReinstateLicenseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReinstateLicenseException(Throwable cause) {
        super(cause);
    }

    protected ReinstateLicenseException(String message, Throwable cause, boolean enableSuppression,
					boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
