/*
 * Wraps FlurryAgent calls and builds their parameter maps. Edition events carry an editionId made
 * from a title and the numeric id, and may add a widget id or a from value naming where the action
 * started. A timed event started by logTimedEvent runs until endTimedEvent is called with the same
 * event name.
 */
package com.zaltafen.pmx_client.utils;

import com.flurry.android.FlurryAgent;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the app's analytics events through Flurry.
 */
public class FlurryHelper {

    public static void logEvent(String event) {
        FlurryAgent.logEvent(event);
    }

    public static void logEvent(String event, String fromWhere) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("from", fromWhere);
        FlurryAgent.logEvent(event, params);
    }

    public static void logEvent(String event, Map<String, String> params) {
        FlurryAgent.logEvent(event, params);
    }

    public static void logTimedEvent(String event, Map<String, String> params) {
        // The third argument marks the event as timed, so its duration is measured until
        // endTimedEvent.
        FlurryAgent.logEvent(event, params, true);
    }

    public static void endTimedEvent(String event) {
        FlurryAgent.endTimedEvent(event);
    }

    /**
     * Returns a new mutable map each time, so callers such as logReaderEvent can add more keys to
     * it.
     */
    public static Map<String, String> getReaderParams(Cover cover) {
        Map<String, String> params = new HashMap<String, String>();
        // Uses the cover's title, while edition events use the edition's name, both formatted by
        // getEditionIdStringValue.
        params.put("editionId", getEditionIdStringValue(cover.mTitle, cover.mEditionId));
        return params;
    }

    public static void logReaderEvent(String event, Cover cover) {
        FlurryAgent.logEvent(event, getReaderParams(cover));
    }

    public static void logReaderEvent(String event, Cover cover, String fromWhere) {
        Map<String, String> params = getReaderParams(cover);
        params.put("from", fromWhere);
        FlurryAgent.logEvent(event, params);
    }

    public static void logReaderEvent(String event, Edition edition) {
        FlurryAgent.logEvent(event, getEditionParams(edition));
    }

    public static void logWidgetEvent(Edition edition, Widget widget) {
        Map<String, String> params = getEditionParams(edition);
        params.put("widgetId", String.valueOf(widget.mId));
        // The widget type's enum constant name is lower-cased and appended, so each widget type is
        // logged as its own event name.
        FlurryAgent.logEvent("reader_open_widget_" + widget.getType().name().toLowerCase(), params);
    }

    public static void logOpenTextEvent(Edition edition, long widgetId) {
        Map<String, String> params = getEditionParams(edition);
        params.put("widgetId", String.valueOf(widgetId));
        FlurryAgent.logEvent("reader_open_text", params);
    }

    public static void logOpenImageEvent(String fromWhere, Edition edition, long widgetId) {
        Map<String, String> params = getEditionParams(edition);
        params.put("widgetId", String.valueOf(widgetId));
        params.put("from", fromWhere);
        FlurryAgent.logEvent("reader_open_image", params);
    }

    public static void logPurchaseSubscriptionEvent(SubscriptionType subscriptionType, String fromWhere) {
        Map<String, String> params = new HashMap<String, String>();
        // The subscription is logged by its title, not by an id.
        params.put("subscription", subscriptionType.mTitle);
        params.put("from", fromWhere);
        FlurryAgent.logEvent("tap_purchase_subscription", params);
    }

    public static String getEditionIdStringValue(String editionTitle, long editionId) {
        // Example: title Daily and id 42 give "Daily (42)".
        return editionTitle + " (" + editionId + ")";
    }

    private static Map<String, String> getEditionParams(Edition edition) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("editionId", getEditionIdStringValue(edition.mName, edition.mId));
        return params;
    }
}
