/*
 * Wraps a database open in an AutomaticInvokerTask, started through Utils.executeBackgroundTask.
 * The listener is handed to that task together with the callable.
 */
package com.zaltafen.pmx_client.utils;

import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;

import java.util.concurrent.Callable;

/**
 * Brings the stored data up to this app version off the UI thread: opening the database creates or upgrades its
 * tables.
 */
public class VersionMigrator {

    public static void migrateInBackground(AutomatikInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(new Callable<Void>() {
            @Override
            public Void call() {
                // The returned database is not kept. Only the effect of opening it matters.
                DatabaseAdapter.getInstance().getWritableDatabase();
                return null;
            }
        }, listener));
    }
}
