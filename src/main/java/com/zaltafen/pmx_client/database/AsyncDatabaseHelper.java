/*
 * Wraps each DatabaseHelper read or write in a Callable and starts it as an AutomaticInvokerTask
 * through Utils.executeBackgroundTask, so callers on the UI thread never block on the database.
 * Every public method has the same shape. Its arguments are captured by an anonymous Callable,
 * which calls the matching DatabaseHelper method when the task runs, and the listener receives
 * what that method returns.
 */
package com.zaltafen.pmx_client.database;

import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs DatabaseHelper queries off the UI thread; each result is handed to its listener on the
 * main thread. A failing query hands null to the listener.
 */
public class AsyncDatabaseHelper {

    /**
     * Every public method funnels through here, so a change to how tasks are started applies to
     * all of them.
     */
    private static <T> void execute(Callable<T> callable, AutomatikInvokerTaskListener<T> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<T>(callable, listener));
    }

    /**
     * The listener receives null when the edition is not stored.
     */
    public static void getEdition(final long editionId, AutomatikInvokerTaskListener<Edition> listener) {
        execute(new Callable<Edition>() {
            @Override
            public Edition call() throws Exception {
                return DatabaseHelper.getEdition(editionId);
            }
        }, listener);
    }

    public static void getPagesOfEdition(final long editionId, AutomatikInvokerTaskListener<List<Page>> listener) {
        execute(new Callable<List<Page>>() {
            @Override
            public List<Page> call() throws Exception {
                // Pages come ordered by their stored position column.
                return DatabaseHelper.getPagesOfEdition(editionId);
            }
        }, listener);
    }

    public static void getImageWidgetsOfEdition(final long editionId,
            AutomatikInvokerTaskListener<List<Widget>> listener) {
        execute(new Callable<List<Widget>>() {
            @Override
            public List<Widget> call() throws Exception {
                // Image widgets in page order, whether or not their file has been fetched.
                return DatabaseHelper.getImageWidgetsOfEdition(editionId);
            }
        }, listener);
    }

    public static void getImageWidgetsOnDiskOfEdition(final long editionId,
            AutomatikInvokerTaskListener<List<Widget>> listener) {
        execute(new Callable<List<Widget>>() {
            @Override
            public List<Widget> call() throws Exception {
                // Each widget's file presence is checked on the background thread, because the
                // filter runs inside DatabaseHelper.
                return DatabaseHelper.getImageWidgetsOnDiskOfEdition(editionId);
            }
        }, listener);
    }

    public static void getBookmarksOfEdition(final long editionId,
            AutomatikInvokerTaskListener<List<Bookmark>> listener) {
        execute(new Callable<List<Bookmark>>() {
            @Override
            public List<Bookmark> call() throws Exception {
                return DatabaseHelper.getBookmarksOfEdition(editionId);
            }
        }, listener);
    }

    public static void getSpecialInterests(AutomatikInvokerTaskListener<List<SpecialInterest>> listener) {
        execute(new Callable<List<SpecialInterest>>() {
            @Override
            public List<SpecialInterest> call() throws Exception {
                return DatabaseHelper.getSpecialInterests();
            }
        }, listener);
    }

    public static void isPageBookmarked(final Page page, AutomatikInvokerTaskListener<Boolean> listener) {
        execute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The page is read when the task runs, not when this method is called, so its id
                // at that time is used.
                return DatabaseHelper.isPageBookmarked(page);
            }
        }, listener);
    }

    public static void createBookmark(final Page page, AutomatikInvokerTaskListener<Bookmark> listener) {
        execute(new Callable<Bookmark>() {
            @Override
            public Bookmark call() throws Exception {
                // A failed insert, or an EditionNotFoundException from building the bookmark,
                // gives the listener null.
                return DatabaseHelper.createBookmark(page);
            }
        }, listener);
    }

    /**
     * Deletes the bookmark of the page.
     */
    public static void deleteBookmark(final Page page, AutomatikInvokerTaskListener<Void> listener) {
        execute(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Removes every bookmark with the page's id and succeeds when there is none, so a
                // second delete finds nothing and still succeeds.
                DatabaseHelper.deleteBookmarkOfPage(page);
                return null;
            }
        }, listener);
    }

    /**
     * Nobody waits for this one.
     */
    public static void setLastSelectedPageIndex(final long editionId, final int pageIndex) {
        execute(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Fails with EditionNotFoundException when the edition is not stored; the empty
                // listener drops that outcome.
                DatabaseHelper.setLastSelectedPageIndex(editionId, pageIndex);
                return null;
            }
        }, new AutomatikInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
            }
        });
    }
}
