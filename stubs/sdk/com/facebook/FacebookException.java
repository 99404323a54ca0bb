package com.facebook;

/**
 * Stand-in of the Facebook SDK's general error; thrown when a share cannot be made, e.g. because
 * the Facebook app is not installed.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
