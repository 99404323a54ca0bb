package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted after a bookmark was stored.
 */
public class BookmarkAddedEvent {
}
