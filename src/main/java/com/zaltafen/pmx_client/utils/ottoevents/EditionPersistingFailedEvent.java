package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when a parsed edition could not be stored in the database.
 */
public class EditionPersistingFailedEvent {
}
