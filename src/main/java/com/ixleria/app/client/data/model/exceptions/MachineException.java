/*
 * Checked exception with only a message-and-cause constructor, so each throw passes the underlying
 * error along, kept for getCause.
 */
package com.ixleria.app.client.data.model.exceptions;

/**
 * This is a checked exception, so callers must catch or declare it. Each constructor passes its
 * arguments unchanged to Exception.
 */
public class MachineException extends Exception {

    public MachineException(String message, Throwable cause) {
        super(message, cause);
    }
}
