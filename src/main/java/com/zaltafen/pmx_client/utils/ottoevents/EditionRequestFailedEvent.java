/*
 * Holds the failure message of the edition request in one final field.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the edition request failed; carries the error message.
 */
public class EditionRequestFailedEvent {

    public final String mMessage;

    public EditionRequestFailedEvent(String message) {
        mMessage = message;
    }
}
