package com.zaltafen.pmx_client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrandingTest {

    @Test
    public void readsBrandingResourceAndOverridesBooleans() {
        Branding.instantiate(RuntimeEnvironment.getApplication());
        assertTrue(Branding.getBoolean("search_enabled"));
        assertFalse(Branding.isAmazonAppStore());
        assertEquals(7, Branding.getInteger("review_interval_in_days").intValue());

        Branding.setBoolean("search_enabled", false);
        assertFalse(Branding.getBoolean("search_enabled"));
        assertEquals(View.GONE, Branding.getVisibilityForBoolean("search_enabled"));
        assertEquals(View.GONE, Branding.getVisibilityForBooleanAnd("bookmarks_enabled", "search_enabled"));
        assertEquals(View.VISIBLE, Branding.getVisibilityForBooleanAnd("bookmarks_enabled", "filter_menu_enabled"));
    }
}
