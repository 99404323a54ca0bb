/*
 * One constant per widget kind, from text and media to links and feeds.
 */
package com.zaltafen.pmx_client.enums;

/**
 * The kinds of widget a page holds; WEB is a plain web widget.
 */
public enum WidgetType {
    TEXT, IMAGE, IMAGE_CLIPPING, VIDEO, AUDIO, CLASSIC, GALLERY, MAPS, PAGE, URL_INTERN, URL_EXTERN, FACEBOOK, TWITTER,
    YOUTUBE, EMAIL, WEB
}
