/*
 * Checked exception whose message is the status code and reason, and which also keeps the response
 * body so callers can read the server's error details.
 */
package com.zaltafen.server.communication.exceptions;

/**
 * Thrown for an error status code; carries the body the server sent with it.
 */
public class StatusCodeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * May be whatever the thrower passed, including null; the constructor applies no check.
     */
    private final String mResponseBody;

    public StatusCodeException(String statusCodeAndReason, String responseBody) {
        super(statusCodeAndReason);
        mResponseBody = responseBody;
    }

    public String getResponseBody() {
        return mResponseBody;
    }
}
