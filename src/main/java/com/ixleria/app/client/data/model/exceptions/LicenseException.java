/*
 * Checked exception with two forms: message alone for failures found by this code, message plus
 * cause when wrapping another error.
 */
package com.ixleria.app.client.data.model.exceptions;

/**
 * This is a checked exception, so callers must catch or declare it. Each constructor passes its
 * arguments unchanged to Exception.
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
