package com.facebook;

/**
 * Stand-in of the Facebook SDK's error for an operation the user cancelled.
 */
public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
