package com.amazon.inapp.purchasing;

/**
 * Stand-in of the Amazon in-app purchasing answer to a purchase updates request; the app asks for none.
 */
public class PurchaseUpdatesResponse {
}
