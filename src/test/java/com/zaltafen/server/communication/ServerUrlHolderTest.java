package com.zaltafen.server.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;

import org.junit.Test;

public class ServerUrlHolderTest {

    @Test
    public void refusesMalformedBaseUrlAndUnsetApiUrls() throws Exception {
        ServerUrlHolder.setBaseServerUrl("http://localhost:8765");
        assertEquals("http://localhost:8765/", ServerUrlHolder.getBaseServerUrl());
        for (String url : new String[] {"localhost:8765", "ftp://localhost/", ""}) {
            try {
                ServerUrlHolder.setBaseServerUrl(url);
                fail(url);
            } catch (BaseServerUrlException expected) {
                assertEquals("http://localhost:8765/", ServerUrlHolder.getBaseServerUrl());
            }
        }
        try {
            ServerUrlHolder.setApiUrls(null);
            fail();
        } catch (ApiNotInitializedException expected) {
            assertFalse(ServerUrlHolder.isApiUrlsSet());
        }
    }
}
