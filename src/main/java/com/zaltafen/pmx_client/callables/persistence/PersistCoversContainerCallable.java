/*
 * Saves one page of a category's cover listing inside an ORMLite transaction. The covers and the
 * category's paging fields are stored together or, when any step throws, not at all.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;

import java.util.concurrent.Callable;

/**
 * Stores the next page of covers of a category in one transaction: the covers are added and the
 * stored category takes the container's paging state (current page, total pages, next page url).
 */
public class PersistCoversContainerCallable implements Callable<Boolean> {

    private final CoversContainer mCoversContainer;

    public PersistCoversContainerCallable(CoversContainer coversContainer) {
        mCoversContainer = coversContainer;
    }

    @Override
    public Boolean call() throws Exception {
        final DatabaseAdapter adapter = DatabaseAdapter.getInstance();
        TransactionManager.callInTransaction(adapter.getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // A container without covers still updates the paging state.
                if (mCoversContainer.mCovers != null) {
                    for (Cover cover : mCoversContainer.mCovers) {
                        adapter.getCoversDao().createOrUpdate(cover);
                    }
                }
                updatePagingState(adapter.getCategoriesDao(), mCoversContainer.mCategory);
                return null;
            }
        });
        return true;
    }

    private static void updatePagingState(RuntimeExceptionDao<Category, Long> categoriesDao, Category pagedCategory) {
        // pagedCategory must not be null, because its id is read.
        Category category = categoriesDao.queryForId(pagedCategory.mId);
        if (category == null) {
            // A category that is not stored yet is inserted whole, with all its fields.
            categoriesDao.create(pagedCategory);
            return;
        }
        // Only the paging fields are copied, so the other columns of the stored category stay. For
        // example, a stored category on page 1 of 5 and a container on page 2 leave the category
        // at page 2 of 5 with the new next url.
        category.mCurrentPageNumber = pagedCategory.mCurrentPageNumber;
        category.mTotalPages = pagedCategory.mTotalPages;
        category.mNextPageUrl = pagedCategory.mNextPageUrl;
        categoriesDao.update(category);
    }
}
