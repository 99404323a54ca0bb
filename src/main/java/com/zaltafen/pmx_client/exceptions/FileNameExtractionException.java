/*
 * Unlike the not-found exceptions, this one carries a message given by the thrower.
 */
package com.zaltafen.pmx_client.exceptions;

/**
 * Thrown when no file name or suffix can be taken from a url.
 */
public class FileNameExtractionException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileNameExtractionException(String message) {
        super(message);
    }
}
