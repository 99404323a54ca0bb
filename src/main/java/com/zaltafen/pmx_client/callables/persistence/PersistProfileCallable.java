/*
 * Saves a profile inside one ORMLite transaction, so an exception from any step rolls back every
 * table. Three lists go through replace, which empties a table and writes the given rows. Covers
 * go through persistCovers, which first deletes the covers that are neither in the profile nor
 * tied to a stored edition, and then writes the profile's covers.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Stores a profile in one transaction. Its categories, subscription types and special interests
 * replace the stored ones. Its covers are stored; the other stored covers are removed, except the
 * covers of stored editions, which the app still shows. A list the profile lacks leaves its table
 * as it is.
 */
public class PersistProfileCallable implements Callable<Boolean> {

    private final Profile mProfile;

    public PersistProfileCallable(Profile profile) {
        mProfile = profile;
    }

    @Override
    public Boolean call() throws Exception {
        final DatabaseAdapter adapter = DatabaseAdapter.getInstance();
        TransactionManager.callInTransaction(adapter.getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                replace(adapter, Category.class, adapter.getCategoriesDao(), mProfile.mCategories);
                replace(adapter, SubscriptionType.class, adapter.getSubscriptionTypesDao(), mProfile.mSubscriptionTypes);
                replace(adapter, SpecialInterest.class, adapter.getSpecialInterestsDao(), mProfile.mSpecialInterests);
                persistCovers(adapter);
                return null;
            }
        });
        return true;
    }

    private static <T> void replace(DatabaseAdapter adapter, Class<T> table, RuntimeExceptionDao<T, Long> dao,
            List<T> rows) {
        // A null list leaves the table untouched, but an empty list empties it.
        if (rows != null) {
            adapter.clearTable(table);
            for (T row : rows) {
                dao.createOrUpdate(row);
            }
        }
    }

    private void persistCovers(DatabaseAdapter adapter) throws Exception {
        if (mProfile.mCovers == null) {
            return;
        }
        RuntimeExceptionDao<Cover, Long> coversDao = adapter.getCoversDao();
        // Covers are keyed by edition id, as deleteIds below and DatabaseHelper.getCover show, so
        // these ids name both covers and editions.
        Set<Long> keptEditionIds = new HashSet<Long>();
        for (Cover cover : mProfile.mCovers) {
            keptEditionIds.add(cover.mEditionId);
        }
        for (Edition edition : adapter.getEditionsDao().queryBuilder().selectColumns(Edition.DB_COLUMN_ID).query()) {
            keptEditionIds.add(edition.mId);
        }

        // For example, with stored covers 1, 2 and 3, profile covers 2 and 4, and stored edition
        // 3, only 1 is stale; then 2 and 4 are written.
        List<Long> staleEditionIds = new ArrayList<Long>();
        for (Cover cover : coversDao.queryForAll()) {
            if (!keptEditionIds.contains(cover.mEditionId)) {
                staleEditionIds.add(cover.mEditionId);
            }
        }
        if (!staleEditionIds.isEmpty()) {
            coversDao.deleteIds(staleEditionIds);
        }

        // createOrUpdate overwrites a stored cover with the same edition id rather than adding a
        // second row.
        for (Cover cover : mProfile.mCovers) {
            coversDao.createOrUpdate(cover);
        }
    }
}
