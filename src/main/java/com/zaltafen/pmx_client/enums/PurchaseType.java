/*
 * Separates buying a single cover from buying a subscription.
 */
package com.zaltafen.pmx_client.enums;

/**
 * What a purchase bought.
 */
public enum PurchaseType {
    COVER, SUBSCRIPTION
}
