/*
 * Checked exception thrown by ServerUrlHolder.setBaseServerUrl for malformed or non-http(s) urls.
 */
package com.zaltafen.server.communication.exceptions;

/**
 * Thrown when the base server url is not a valid http(s) url.
 */
public class BaseServerUrlException extends Exception {

    private static final long serialVersionUID = 1L;

    public BaseServerUrlException(String message) {
        super(message);
    }
}
