/*
 * Checked exception carrying no message and no id of the missing edition.
 */
package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when the database holds no such row.
 */
public class EditionNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public EditionNotFoundException() {
        super();
    }
}
