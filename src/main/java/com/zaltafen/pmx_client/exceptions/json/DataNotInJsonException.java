/*
 * The name is used as given: for "cover" the message reads "cover not in json".
 */
package com.zaltafen.pmx_client.exceptions.json;

/**
 * Thrown when the server's json lacks the named entry.
 */
public class DataNotInJsonException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataNotInJsonException(String name) {
        super(name + " not in json");
    }
}
