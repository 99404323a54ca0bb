/*
 * Template for the updaters. A subclass builds the url and calls sendRequest, and supplies parse
 * and persist. A 304 goes straight to onNothingDidChange. Any other response is parsed on the
 * thread the response arrives on and reported through onJsonParsed. persist then runs in an
 * AutomaticInvokerTask, whose Boolean selects onDatabaseUpdated or onDatabaseUpdateFailed.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.RequestListener;
import com.zaltafen.server.communication.tools.StatusCode;

import java.io.BufferedReader;
import java.util.concurrent.Callable;

/**
 * Requests json, parses it, stores it off the UI thread and tells the listener each step: parsed, stored, failed,
 * or nothing changed (304).
 */
public abstract class BaseUpdater<T> {

    private final UpdateListener<T> mListener;

    protected BaseUpdater(UpdateListener<T> listener) {
        mListener = listener;
    }

    /**
     * Any exception thrown here ends the update with onResponseFailed carrying its message, and
     * nothing is stored.
     */
    protected abstract T parse(BufferedReader reader) throws Exception;

    /**
     * Runs off the UI thread. Only Boolean.TRUE counts as stored, so false, null or an exception,
     * which AutomaticInvokerTask turns into null, all lead to onDatabaseUpdateFailed.
     */
    protected abstract Boolean persist(T parsedObject) throws Exception;

    protected void sendRequest(String url) {
        ServerHelper.sendRequest("GET", url, null, new RequestListener<BufferedReader>() {
            @Override
            public void onResponse(BufferedReader reader, int statusCode) {
                // Every status other than 304 is handed to parsing; no other code is checked here.
                if (statusCode == StatusCode.STATUS_CODE_304) {
                    mListener.onNothingDidChange();
                } else {
                    handleResponse(reader);
                }
            }

            @Override
            public void onResponseFailed(Exception exception) {
                // Only the message reaches the listener, and getMessage may be null.
                mListener.onResponseFailed(exception.getMessage());
            }
        });
    }

    private void handleResponse(BufferedReader reader) {
        final T parsedObject;
        try {
            parsedObject = parse(reader);
        } catch (Exception exception) {
            mListener.onResponseFailed(exception.getMessage());
            return;
        }
        // The listener receives the object before storing starts; onDatabaseUpdated follows later
        // with the same instance.
        mListener.onJsonParsed(parsedObject);
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return persist(parsedObject);
            }
        }, new AutomatikInvokerTaskListener<Boolean>() {
            @Override
            public void onTaskFinished(Boolean isPersisted) {
                if (Boolean.TRUE.equals(isPersisted)) {
                    mListener.onDatabaseUpdated(parsedObject);
                } else {
                    mListener.onDatabaseUpdateFailed();
                }
            }
        }));
    }
}
