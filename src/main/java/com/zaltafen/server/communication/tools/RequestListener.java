/*
 * Callback pair for server requests; ServerHelper calls exactly one of the two per request.
 */
package com.zaltafen.server.communication.tools;

/**
 * Receives the result of a server request on the main thread.
 *
 * @param <T> the response type
 */
public interface RequestListener<T> {

    void onResponse(T response, int statusCode);

    void onResponseFailed(Exception exception);
}
