package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted after new covers were stored, so the covers grid reloads.
 */
public class CoversUpdatedEvent {
}
