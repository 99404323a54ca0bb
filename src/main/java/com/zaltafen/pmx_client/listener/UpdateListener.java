/*
 * Follows an update through parsing, storage and failure, typed by the parsed object.
 */
package com.zaltafen.pmx_client.listener;

/**
 * Follows a server update request: the parsed response, its persisting and the failure cases.
 */
public interface UpdateListener<T> {

    void onJsonParsed(T parsedObject);

    void onDatabaseUpdated(T result);

    void onDatabaseUpdateFailed();

    void onResponseFailed(String errorMessage);

    void onNothingDidChange();
}
