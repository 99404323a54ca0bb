package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted to switch from the login form to the register form.
 */
public class ShowRegisterFragmentEvent {
}
