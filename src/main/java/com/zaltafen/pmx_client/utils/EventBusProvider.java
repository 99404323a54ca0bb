/*
 * Keeps one Otto bus, created when the class loads, so every poster and subscriber in the app
 * shares it.
 */
package com.zaltafen.pmx_client.utils;

import com.squareup.otto.Bus;

/**
 * Holds the app's one event bus.
 */
public class EventBusProvider {

    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}
