/*
 * Values go with a category id into the kiosk's cover query.
 */
package com.zaltafen.pmx_client.enums;

/**
 * What the kiosk shows.
 */
public enum FilterMode {
    ALL, DOWNLOADED, PURCHASED, CATEGORIES, BOOKMARKS, SEARCH_RESULTS
}
