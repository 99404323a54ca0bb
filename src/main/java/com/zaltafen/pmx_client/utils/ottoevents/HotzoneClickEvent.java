/*
 * Immutable message holding the widget id of the clicked hotzone, read through getWidgetId.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when a hotzone on a page is clicked; carries the id of its widget.
 */
public class HotzoneClickEvent {

    private final long mWidgetId;

    public HotzoneClickEvent(long widgetId) {
        mWidgetId = widgetId;
    }

    public long getWidgetId() {
        return mWidgetId;
    }
}
