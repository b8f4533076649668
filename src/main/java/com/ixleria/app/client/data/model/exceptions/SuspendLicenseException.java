/*
 * Checked exception whose five constructors delegate directly to Exception; the protected variant
 * lets subclasses switch off suppression or stack-trace capture.
 */
package com.ixleria.app.client.data.model.exceptions;

public class SuspendLicenseException extends Exception {

    public SuspendLicenseException() {
        super();
    }


    public SuspendLicenseException(String message) {
        super(message);
    }


    public SuspendLicenseException(String message, Throwable cause) {
        super(message, cause);
    }


    public SuspendLicenseException(Throwable cause) {
        super(cause);
    }


    protected SuspendLicenseException(String message, Throwable cause, boolean enableSuppression,
			       boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
