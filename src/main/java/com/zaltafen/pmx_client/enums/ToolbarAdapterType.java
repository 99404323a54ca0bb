/*
 * One constant per list kind the reader's toolbar can switch to.
 */
package com.zaltafen.pmx_client.enums;

/**
 * The list the reader's toolbar shows.
 */
public enum ToolbarAdapterType {
    PAGE, IMAGE, SEARCH, BOOKMARK, SHARING
}
