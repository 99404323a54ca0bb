package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the user asks to share on Facebook.
 */
public class FacebookShareEvent {
}
