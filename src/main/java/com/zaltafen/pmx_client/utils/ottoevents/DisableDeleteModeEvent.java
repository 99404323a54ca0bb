package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted to leave the delete mode of the kiosk.
 */
public class DisableDeleteModeEvent {
}
