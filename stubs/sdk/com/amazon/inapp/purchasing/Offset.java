package com.amazon.inapp.purchasing;

/**
 * Stand-in of the Amazon in-app purchasing position in the purchase updates;
 * BEGINNING asks for all of them.
 */
public class Offset {
    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String offset;

    private Offset(String offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return offset;
    }
}
