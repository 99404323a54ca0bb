/*
 * Bridges a Callable to AsyncTask. The Callable runs in doInBackground on a worker thread, and its
 * value reaches AutomatikInvokerTaskListener.onTaskFinished on the main thread through
 * onPostExecute. BaseUpdater and AccountHelper use it to store parsed data and learn success as a
 * Boolean.
 */
package com.zaltafen.pmx_client.task;

import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;

import java.util.concurrent.Callable;

/**
 * Runs a Callable off the UI thread and hands its result to the listener on the main thread.
 * Subclasses may override doInBackground instead of passing a Callable.
 */
public class AutomaticInvokerTask<T> extends AsyncTask<Void, Void, T> {

    private static final String LOG_TAG = AutomaticInvokerTask.class.getSimpleName();

    private Callable<T> mCallable;
    private AutomatikInvokerTaskListener<T> mListener;

    /**
     * Leaves mCallable null, so a subclass using this constructor has to override doInBackground;
     * otherwise the call throws, is caught, and the listener receives null.
     */
    public AutomaticInvokerTask(AutomatikInvokerTaskListener<T> listener) {
        mListener = listener;
    }

    public AutomaticInvokerTask(Callable<T> callable, AutomatikInvokerTaskListener<T> listener) {
        mCallable = callable;
        mListener = listener;
    }

    /**
     * A failing Callable is logged and the listener receives null.
     */
    @Override
    protected T doInBackground(Void... params) {
        try {
            return mCallable.call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: doInBackground ::" + e, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        // The listener cannot tell a failed Callable from one that returned null; both arrive here
        // as null.
        mListener.onTaskFinished(result);
    }
}
