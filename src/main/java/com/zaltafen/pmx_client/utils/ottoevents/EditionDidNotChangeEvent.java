/*
 * Holds the stored edition in one final public field for receivers of an unchanged server
 * response.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Edition;

/**
 * Posted when the server reports an unchanged edition; carries the stored edition.
 */
public class EditionDidNotChangeEvent {

    public final Edition mEdition;

    public EditionDidNotChangeEvent(Edition edition) {
        mEdition = edition;
    }
}
