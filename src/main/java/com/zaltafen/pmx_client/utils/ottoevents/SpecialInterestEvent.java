/*
 * Holds the URI string of the clicked special interest in a final field.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when a special interest is clicked; carries the URI to open.
 */
public class SpecialInterestEvent {

    public final String mUri;

    public SpecialInterestEvent(String uri) {
        mUri = uri;
    }
}
