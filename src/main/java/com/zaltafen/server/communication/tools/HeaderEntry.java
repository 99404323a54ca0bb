/*
 * A name and value pair for one http header, with public fields that can be changed freely.
 */
package com.zaltafen.server.communication.tools;

/**
 * One http header: name and value.
 */
public class HeaderEntry {

    public String mKey;

    public String mValue;

    public HeaderEntry(String key, String value) {
        mKey = key;
        mValue = value;
    }
}
