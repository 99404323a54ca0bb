/*
 * Immutable message that hands the clicked cover's description to whoever receives it.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the info button of a cover is clicked; carries the cover's description.
 */
public class CoverInfoEvent {

    public final String mDescription;

    public CoverInfoEvent(String description) {
        mDescription = description;
    }
}
