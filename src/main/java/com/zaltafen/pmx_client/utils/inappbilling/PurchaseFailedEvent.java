package com.zaltafen.pmx_client.utils.inappbilling;

/**
 * Posted when an in-app purchase failed.
 */
public class PurchaseFailedEvent {
}
