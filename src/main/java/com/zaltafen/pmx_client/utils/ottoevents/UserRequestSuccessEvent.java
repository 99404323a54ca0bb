package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted after a login or register request succeeded.
 */
public class UserRequestSuccessEvent {
}
