/*
 * Checked exception; both SearchHelper and BookmarksFragment catch it and carry on without a
 * cover.
 */
package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when the database holds no such row.
 */
public class CoverNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public CoverNotFoundException() {
        super();
    }
}
