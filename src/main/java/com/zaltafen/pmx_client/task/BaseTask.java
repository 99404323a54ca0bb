/*
 * Base for tasks that carry their own TaskListener. This class only holds the listener; subclasses
 * call onTaskFinished or onTaskFailed on mListener themselves.
 */
package com.zaltafen.pmx_client.task;

import android.os.AsyncTask;

/**
 * An AsyncTask that reports its outcome to a TaskListener.
 */
public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Receives the result of a task, or the exception that made it fail.
     */
    public interface TaskListener<T> {

        void onTaskFinished(T result);

        void onTaskFailed(Exception exception);
    }

    protected TaskListener<Result> mListener;

    public BaseTask(TaskListener<Result> listener) {
        mListener = listener;
    }
}
