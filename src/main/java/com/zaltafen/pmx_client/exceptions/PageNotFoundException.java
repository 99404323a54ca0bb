/*
 * Checked exception; the int constructor puts the index into the message, e.g. "No page at index
 * 3".
 */
package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when the database holds no such page.
 */
public class PageNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public PageNotFoundException() {
        super();
    }

    public PageNotFoundException(int pageIndex) {
        super("No page at index " + pageIndex);
    }
}
