/*
 * Checked exception thrown by ServerUrlHolder when the api urls, or one of them, are missing.
 */
package com.zaltafen.server.communication.exceptions;

/**
 * Thrown when a server url is asked for before the api urls were set.
 */
public class ApiNotInitializedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApiNotInitializedException(String message) {
        super(message);
    }
}
