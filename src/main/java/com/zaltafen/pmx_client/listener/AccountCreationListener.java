/*
 * Two-way outcome callback for creating or updating an account.
 */
package com.zaltafen.pmx_client.listener;

/**
 * Told whether creating or updating the user account on the server succeeded.
 */
public interface AccountCreationListener {

    void onAccountCreatedOrUpdated();

    void onAccountCreationFailed();
}
