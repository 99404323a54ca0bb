package com.zaltafen.pmx_client.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void fileSuffixEndsBeforeTheQueryEvenWhenItHoldsADot() throws Exception {
        assertEquals(".zip", Utils.extractFileSuffix("http://localhost:8765/widgets/poll.zip?version=1.2"));
    }
}
