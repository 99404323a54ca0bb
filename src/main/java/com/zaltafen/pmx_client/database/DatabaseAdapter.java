/*
 * Opens the app's SQLite database through ORMLite's OrmLiteSqliteOpenHelper and hands out typed
 * DAOs for the stored models. getInstance lazily builds the one instance. onCreate makes every
 * table in TABLES, and onUpgrade drops them all and recreates them. clearTable empties one table
 * for the persistence callables that replace a table's contents.
 */
package com.zaltafen.pmx_client.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.Subscription;

import java.sql.SQLException;

/**
 * The app's SQLite database, one table per stored model, opened through ORMLite. A single
 * instance lives for the whole process.
 */
public class DatabaseAdapter extends OrmLiteSqliteOpenHelper {

    private static final String LOG_TAG = DatabaseAdapter.class.getSimpleName();
    private static final String DATABASE_NAME = "pmx_client.db";
    /**
     * Raising this makes onUpgrade run on the next open, which drops every table and so erases all
     * stored data.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * A new model class must be added here, or neither onCreate nor onUpgrade will create its
     * table.
     */
    private static final Class<?>[] TABLES = { Category.class, Cover.class, SubscriptionType.class,
            SpecialInterest.class, Subscription.class, Edition.class, Page.class, Widget.class,
            Bookmark.class };

    private static DatabaseAdapter mInstance;

    private DatabaseAdapter() {
        super(PMXApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads asking at once do not build two helpers on the same file.
     */
    public static synchronized DatabaseAdapter getInstance() {
        if (mInstance == null) {
            mInstance = new DatabaseAdapter();
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: onCreate ::" + e, e);
            // Rethrown so the open fails instead of continuing with a partial schema.
            throw new RuntimeException(e);
        }
    }

    /**
     * Everything stored is fetched again from the server, so an upgrade starts from empty tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true flag ignores errors, so a table missing from an older database does not
                // stop the drop.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, ":: onUpgrade ::" + e, e);
            throw new RuntimeException(e);
        }
        // Tables are recreated only after all drops succeed, because a failed drop rethrows first.
        onCreate(database, connectionSource);
    }

    public void clearTable(Class<?> table) {
        try {
            // Deletes all rows but keeps the table. Because failures surface as a
            // RuntimeException, one also rolls back an enclosing transaction.
            TableUtils.clearTable(getConnectionSource(), table);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public RuntimeExceptionDao<Category, Long> getCategoriesDao() {
        // RuntimeExceptionDao rethrows SQLExceptions unchecked, so callers need no try blocks;
        // every model is keyed by a Long id.
        return getRuntimeExceptionDao(Category.class);
    }

    public RuntimeExceptionDao<Cover, Long> getCoversDao() {
        return getRuntimeExceptionDao(Cover.class);
    }

    public RuntimeExceptionDao<SubscriptionType, Long> getSubscriptionTypesDao() {
        return getRuntimeExceptionDao(SubscriptionType.class);
    }

    public RuntimeExceptionDao<SpecialInterest, Long> getSpecialInterestsDao() {
        return getRuntimeExceptionDao(SpecialInterest.class);
    }

    public RuntimeExceptionDao<Subscription, Long> getSubscriptionsDao() {
        return getRuntimeExceptionDao(Subscription.class);
    }

    public RuntimeExceptionDao<Edition, Long> getEditionsDao() {
        return getRuntimeExceptionDao(Edition.class);
    }

    public RuntimeExceptionDao<Page, Long> getPagesDao() {
        return getRuntimeExceptionDao(Page.class);
    }

    public RuntimeExceptionDao<Widget, Long> getWidgetsDao() {
        return getRuntimeExceptionDao(Widget.class);
    }

    public RuntimeExceptionDao<Bookmark, Long> getBookmarksDao() {
        return getRuntimeExceptionDao(Bookmark.class);
    }
}
