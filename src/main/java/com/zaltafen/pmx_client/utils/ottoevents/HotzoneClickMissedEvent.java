package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when a tap on a page hit no hotzone.
 */
public class HotzoneClickMissedEvent {
}
