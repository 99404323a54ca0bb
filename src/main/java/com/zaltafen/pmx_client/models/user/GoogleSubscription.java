package com.zaltafen.pmx_client.models.user;

/**
 * A subscription bought in Google Play, read from the user's "google_subscriptions".
 */
public class GoogleSubscription extends Subscription {
}
