package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted to scroll the toolbar's page list to the selected page.
 */
public class ScrollToPageEvent {
}
