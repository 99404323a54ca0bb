package com.zaltafen.pmx_client.models.user;

/**
 * A subscription bought in the Amazon store, read from the user's "amazon_subscriptions".
 */
public class AmazonSubscription extends Subscription {
}
