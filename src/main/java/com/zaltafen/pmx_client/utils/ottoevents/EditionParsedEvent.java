/*
 * Passes the parsed edition to receivers through one final public field set at construction.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Edition;

/**
 * Posted when an edition response was parsed; carries the edition.
 */
public class EditionParsedEvent {

    public final Edition mEdition;

    public EditionParsedEvent(Edition edition) {
        mEdition = edition;
    }
}
