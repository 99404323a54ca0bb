/*
 * Gathers every query the app runs, as static methods over the DatabaseAdapter singleton's DAOs
 * and ORMLite query builders. Builder code goes through run, which turns the checked SQLException
 * into a RuntimeException, so callers only handle the model NotFoundExceptions. Cover lists are
 * sorted newest first by newestFirst, while page, widget and bookmark lists follow page position
 * through a join on a page query. persistEdition is the one multi-step write. It replaces an
 * edition's pages and widgets in a transaction while carrying over widget file paths and the
 * current page from the stored rows.
 */
package com.zaltafen.pmx_client.database;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.SubscriptionTypeNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's queries on its database. A missing row raises the NotFoundException of its model;
 * database errors are raised as RuntimeExceptions.
 */
public class DatabaseHelper {

    /**
     * The category id that stands for all editions.
     */
    public static final long CATEGORY_ID_ALL = 0;

    /**
     * Unlike Runnable or Supplier, its run() may throw SQLException, so builder calls can sit in a
     * lambda.
     */
    private interface Query<T> {
        T run() throws SQLException;
    }

    private static <T> T run(Query<T> query) {
        try {
            return query.run();
        } catch (SQLException e) {
            // The SQLException is kept as the cause.
            throw new RuntimeException(e);
        }
    }

    private static DatabaseAdapter getAdapter() {
        return DatabaseAdapter.getInstance();
    }

    /*
     * Categories
     */

    /**
     * In the order the server sent them.
     */
    public static List<Category> getCategories() {
        return getAdapter().getCategoriesDao().queryForAll();
    }

    public static long getCategoriesCount() {
        return getAdapter().getCategoriesDao().countOf();
    }

    public static Category getCategory(long categoryId) throws CategoryNotFoundException {
        // queryForId returns null for an unknown id, which becomes the checked exception.
        Category category = getAdapter().getCategoriesDao().queryForId(categoryId);
        if (category == null) {
            throw new CategoryNotFoundException();
        }
        return category;
    }

    /*
     * Covers
     */

    public static boolean areCoversInDatabase() {
        // Counts rows, so any cover from any category makes this true.
        return getAdapter().getCoversDao().countOf() > 0;
    }

    public static Cover getCover(long editionId) throws CoverNotFoundException {
        // Covers are keyed by edition id, so the edition id is the lookup key.
        Cover cover = getAdapter().getCoversDao().queryForId(editionId);
        if (cover == null) {
            throw new CoverNotFoundException();
        }
        return cover;
    }

    /**
     * The image url of the most recently published cover.
     */
    public static String getLastCoverUrl() throws CoverNotFoundException {
        // Only the first row of the sorted query is fetched; an empty table gives null and so the
        // exception.
        Cover cover = run(() -> newestFirst(getAdapter().getCoversDao().queryBuilder()).queryForFirst());
        if (cover == null) {
            throw new CoverNotFoundException();
        }
        return cover.mImageUrl;
    }

    /**
     * The covers the kiosk shows in a filter mode: ALL and CATEGORIES by the category (0 for all),
     * DOWNLOADED and PURCHASED regardless of it. Other modes show no covers.
     */
    public static List<Cover> getCovers(FilterMode filterMode, long categoryId) {
        switch (filterMode) {
        case ALL:
        case CATEGORIES:
            return getCoversOfCategory(categoryId);
        case DOWNLOADED:
            return getDownloadedCovers();
        case PURCHASED:
            return getPurchasedCovers();
        default:
            // Unknown modes give a new empty list rather than null.
            return new ArrayList<Cover>();
        }
    }

    /**
     * Newest first. The category id 0 gives the covers of all categories.
     */
    private static List<Cover> getCoversOfCategory(final long categoryId) {
        return run(() -> {
            QueryBuilder<Cover, Long> queryBuilder = newestFirst(getAdapter().getCoversDao().queryBuilder());
            if (categoryId != CATEGORY_ID_ALL) {
                // The id is bound as a SelectArg parameter. For example, category 3 gives only
                // covers whose category column is 3, while 0 adds no where clause at all.
                queryBuilder.where().eq(Cover.DB_COLUMN_CATEGORY_ID, new SelectArg(categoryId));
            }
            return queryBuilder.query();
        });
    }

    /**
     * Covers whose edition is stored and has its files on disk, newest first.
     */
    private static List<Cover> getDownloadedCovers() {
        List<Cover> covers = run(() -> {
            // A subquery of stored edition ids, so a cover whose edition row is missing is dropped
            // here, before any disk check.
            QueryBuilder<Edition, Long> storedEditionIds = getAdapter().getEditionsDao().queryBuilder()
                    .selectColumns(Edition.DB_COLUMN_ID);
            QueryBuilder<Cover, Long> queryBuilder = newestFirst(getAdapter().getCoversDao().queryBuilder());
            queryBuilder.where().in(Cover.DB_COLUMN_EDITION_ID, storedEditionIds);
            return queryBuilder.query();
        });

        List<Cover> downloadedCovers = new ArrayList<Cover>();
        for (Cover cover : covers) {
            // A stored edition whose folder is not on disk is still left out. For example, with
            // editions 5 and 6 stored but only 5's folder present, the result is just cover 5.
            if (FileHelper.isExisting(FileHelper.getPathToEdition(cover.mEditionId))) {
                downloadedCovers.add(cover);
            }
        }
        return downloadedCovers;
    }

    private static List<Cover> getPurchasedCovers() {
        return run(() -> {
            QueryBuilder<Cover, Long> queryBuilder = newestFirst(getAdapter().getCoversDao().queryBuilder());
            queryBuilder.where().eq(Cover.DB_COLUMN_IS_PURCHASED, new SelectArg(true));
            return queryBuilder.query();
        });
    }

    private static QueryBuilder<Cover, Long> newestFirst(QueryBuilder<Cover, Long> queryBuilder) {
        // Sorted descending by publish time, with ties broken by the higher edition id first: two
        // covers published together for editions 7 and 9 come as 9, then 7.
        return queryBuilder.orderBy(Cover.DB_COLUMN_PUBLISHED_AT, false).orderBy(Cover.DB_COLUMN_EDITION_ID, false);
    }

    /*
     * Subscriptions and special interests
     */

    public static List<SubscriptionType> getSubscriptionTypes() {
        // Ordered by Utils.sortById rather than by the query.
        return Utils.sortById(getAdapter().getSubscriptionTypesDao().queryForAll(), true);
    }

    public static SubscriptionType getSubscriptionType(long subscriptionTypeId)
            throws SubscriptionTypeNotFoundException {
        SubscriptionType subscriptionType = getAdapter().getSubscriptionTypesDao().queryForId(subscriptionTypeId);
        if (subscriptionType == null) {
            throw new SubscriptionTypeNotFoundException();
        }
        return subscriptionType;
    }

    public static List<Subscription> getUserSubscriptions() {
        return getAdapter().getSubscriptionsDao().queryForAll();
    }

    public static List<SpecialInterest> getSpecialInterests() {
        return getAdapter().getSpecialInterestsDao().queryForAll();
    }

    /*
     * Editions
     */

    public static List<Edition> getEditions() {
        return getAdapter().getEditionsDao().queryForAll();
    }

    /**
     * Its pages come in page order.
     */
    public static Edition getEdition(long editionId) throws EditionNotFoundException {
        Edition edition = getAdapter().getEditionsDao().queryForId(editionId);
        if (edition == null) {
            throw new EditionNotFoundException();
        }
        return edition;
    }

    /**
     * Stores the edition with its pages and their widgets in one transaction, replacing the pages
     * and widgets stored before. Pages are indexed in the order of their position. The files
     * already fetched for a widget and the page last read stay.
     */
    public static void persistEdition(final Edition edition) throws SQLException {
        // If any step throws, the transaction rolls back and the stored edition, pages and widgets
        // stay as they were.
        TransactionManager.callInTransaction(getAdapter().getConnectionSource(), () -> {
            storeEdition(edition);
            return null;
        });
    }

    private static void storeEdition(Edition edition) throws SQLException {
        DatabaseAdapter adapter = getAdapter();
        List<Page> pages = edition.getPages();
        // Sorted in place by position, so the indexes below follow positions: pages at positions
        // 3, 1, 2 are reordered so positions 1, 2, 3 get indexes 0, 1, 2.
        Collections.sort(pages, new Comparator<Page>() {
            @Override
            public int compare(Page page, Page otherPage) {
                return Integer.compare(page.mPosition, otherPage.mPosition);
            }
        });
        // Stores the sorted list back on the edition, so holders of this edition see its pages in
        // position order too.
        edition.setPages(pages);

        // These two reads use the stored rows, so they must come before the widget deletes and the
        // edition overwrite below.
        Map<Long, String> localFilePaths = getLocalFilePathsOfEdition(edition.mId);
        keepCurrentPageIfNotSet(edition);
        // Widgets are deleted before pages, and all old rows of the edition go, so pages or
        // widgets the server dropped do not linger.
        deleteByEditionId(adapter.getWidgetsDao(), Widget.DB_COLUMN_EDITION_ID, edition.mId);
        deleteByEditionId(adapter.getPagesDao(), Page.DB_COLUMN_EDITION_ID, edition.mId);

        adapter.getEditionsDao().createOrUpdate(edition);
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            // The index is the list position after sorting, not the server's position value.
            page.mIndex = i;
            // Each page and widget is pointed at this edition's id, whatever id it carried.
            page.setEditionId(edition.mId);
            adapter.getPagesDao().createOrUpdate(page);

            for (Widget widget : page.getWidgets()) {
                widget.setPage(page);
                widget.setEditionId(edition.mId);
                // A widget the server sends without a path takes the one stored under the same
                // widget id; a widget with a new id starts with none.
                if (widget.getLocalFilePath() == null) {
                    widget.setLocalFilePath(localFilePaths.get(widget.mId));
                }
                adapter.getWidgetsDao().createOrUpdate(widget);
            }
        }
    }

    private static Map<Long, String> getLocalFilePathsOfEdition(long editionId) throws SQLException {
        Map<Long, String> localFilePaths = new HashMap<Long, String>();
        QueryBuilder<Widget, Long> queryBuilder = getAdapter().getWidgetsDao().queryBuilder();
        // Only widgets with a path are mapped, so a lookup of any other id gives null.
        queryBuilder.where().eq(Widget.DB_COLUMN_EDITION_ID, new SelectArg(editionId)).and()
                .isNotNull(Widget.DB_COLUMN_LOCAL_FILE_PATH);
        for (Widget widget : queryBuilder.query()) {
            localFilePaths.put(widget.mId, widget.getLocalFilePath());
        }
        return localFilePaths;
    }

    /**
     * A freshly parsed edition has no current page; the one stored before is kept if the edition
     * still has it.
     */
    private static void keepCurrentPageIfNotSet(Edition edition) throws SQLException {
        Edition storedEdition = getAdapter().getEditionsDao().queryForId(edition.mId);
        // A new edition keeps nothing, and a current page already set on the incoming edition wins
        // over the stored one.
        if (storedEdition == null || edition.isCurrentPageSet()) {
            return;
        }

        // A reader who was on the payment page is put back on it through
        // setCurrentPageToPaymentIfNeeded.
        if (storedEdition.isCurPagePayment()) {
            edition.setCurrentPageToPaymentIfNeeded();
        } else if (storedEdition.isCurrentPageSet()) {
            long storedCurrentPageId = getCurrentPageIdOrZero(storedEdition);
            // Matching is by page id, so if that page is gone from the new edition, no current
            // page is set.
            for (Page page : edition.getPages()) {
                if (page.mId == storedCurrentPageId) {
                    edition.setCurrentPage(page);
                }
            }
        }
    }

    private static long getCurrentPageIdOrZero(Edition edition) {
        try {
            // 0 stands for no current page, and setLastSelectedPageIndex writes it as NULL.
            return edition.getCurrentPageId();
        } catch (PageNotFoundException e) {
            return 0;
        }
    }

    private static <T> void deleteByEditionId(RuntimeExceptionDao<T, Long> dao, String editionIdColumn,
            long editionId) throws SQLException {
        DeleteBuilder<T, Long> deleteBuilder = dao.deleteBuilder();
        // The id is bound as a parameter; this helper is shared by the widget, page and bookmark
        // deletes.
        deleteBuilder.where().eq(editionIdColumn, new SelectArg(editionId));
        deleteBuilder.delete();
    }

    /**
     * Stores which page of the edition was read last. pageIndex is a list position as in
     * Edition.setCurrentPage(int), so one past the last page is the payment page of a preview.
     * Only the current page columns are written.
     */
    public static void setLastSelectedPageIndex(final long editionId, int pageIndex) throws EditionNotFoundException {
        // When the edition is not stored, getEdition throws EditionNotFoundException before any
        // write.
        final Edition edition = getEdition(editionId);
        // The model maps the index to a page or to the payment flag, and its result is then read
        // back from the edition.
        edition.setCurrentPage(pageIndex);
        final long currentPageId = getCurrentPageIdOrZero(edition);

        run(() -> {
            UpdateBuilder<Edition, Long> updateBuilder = getAdapter().getEditionsDao().updateBuilder();
            updateBuilder.updateColumnValue(Edition.DB_COLUMN_CURRENT_PAGE_ID,
                    new SelectArg(currentPageId == 0 ? null : currentPageId));
            updateBuilder.updateColumnValue(Edition.DB_COLUMN_IS_CUR_PAGE_PAYMENT,
                    new SelectArg(edition.isCurPagePayment()));
            updateBuilder.where().eq(Edition.DB_COLUMN_ID, new SelectArg(editionId));
            return updateBuilder.update();
        });
    }

    /*
     * Pages
     */

    public static Page getPage(long pageId) throws PageNotFoundException {
        Page page = getAdapter().getPagesDao().queryForId(pageId);
        if (page == null) {
            throw new PageNotFoundException();
        }
        return page;
    }

    /**
     * In page order.
     */
    public static List<Page> getPagesOfEdition(final long editionId) {
        return run(() -> {
            QueryBuilder<Page, Long> queryBuilder = getAdapter().getPagesDao().queryBuilder()
                    .orderBy(Page.DB_COLUMN_POSITION, true);
            queryBuilder.where().eq(Page.DB_COLUMN_EDITION_ID, new SelectArg(editionId));
            return queryBuilder.query();
        });
    }

    public static long getEditionIdOfPage(final long pageId) throws EditionNotFoundException {
        String[] row = run(() -> {
            QueryBuilder<Page, Long> queryBuilder = getAdapter().getPagesDao().queryBuilder()
                    .selectColumns(Page.DB_COLUMN_EDITION_ID);
            // The empty SelectArg leaves a placeholder, which queryRaw fills with the page id as a
            // string.
            queryBuilder.where().eq(Page.DB_COLUMN_ID, new SelectArg());
            return getAdapter().getPagesDao()
                    .queryRaw(queryBuilder.prepareStatementString(), String.valueOf(pageId)).getFirstResult();
        });
        // No matching page gives no row, and a page without an edition gives a null column; both
        // raise the exception. For example, page 42 in edition 7 yields the row ["7"] and returns
        // 7.
        if (row == null || row[0] == null) {
            throw new EditionNotFoundException();
        }
        return Long.parseLong(row[0]);
    }

    /*
     * Widgets
     */

    public static Widget getWidget(long widgetId) throws WidgetNotFoundException {
        Widget widget = getAdapter().getWidgetsDao().queryForId(widgetId);
        if (widget == null) {
            throw new WidgetNotFoundException();
        }
        return widget;
    }

    public static void updateWidget(Widget widget) {
        // Writes every column of the widget's row, matched by its id.
        getAdapter().getWidgetsDao().update(widget);
    }

    /**
     * In page order.
     */
    public static List<Widget> getImageWidgetsOfEdition(long editionId) {
        return getWidgetsOfEdition(editionId, WidgetType.IMAGE);
    }

    /**
     * The image widgets whose file is already fetched, in page order.
     */
    public static List<Widget> getImageWidgetsOnDiskOfEdition(long editionId) {
        List<Widget> widgetsOnDisk = new ArrayList<Widget>();
        for (Widget widget : getImageWidgetsOfEdition(editionId)) {
            // The filter keeps the page order of the query.
            if (widget.hasResourceOnDisk()) {
                widgetsOnDisk.add(widget);
            }
        }
        return widgetsOnDisk;
    }

    /**
     * The article widgets, in page order.
     */
    public static List<Widget> getTextWidgetsOfEdition(long editionId) {
        return getWidgetsOfEdition(editionId, WidgetType.TEXT);
    }

    /**
     * Shared by the image and text lists; the type value is bound as a parameter.
     */
    private static List<Widget> getWidgetsOfEdition(final long editionId, final WidgetType type) {
        return run(() -> {
            QueryBuilder<Page, Long> pagesInOrder = getAdapter().getPagesDao().queryBuilder()
                    .orderBy(Page.DB_COLUMN_POSITION, true);
            QueryBuilder<Widget, Long> queryBuilder = getAdapter().getWidgetsDao().queryBuilder();
            queryBuilder.where().eq(Widget.DB_COLUMN_EDITION_ID, new SelectArg(editionId)).and()
                    .eq(Widget.DB_COLUMN_TYPE, new SelectArg(type));
            // The join adds the page query's ordering, so widgets come in page position order.
            return queryBuilder.join(pagesInOrder).query();
        });
    }

    /*
     * Bookmarks
     */

    /**
     * Grouped by edition, each in page order.
     */
    public static List<Bookmark> getBookmarks() {
        return run(() -> {
            QueryBuilder<Page, Long> pagesInOrder = getAdapter().getPagesDao().queryBuilder()
                    .orderBy(Page.DB_COLUMN_EDITION_ID, true).orderBy(Page.DB_COLUMN_POSITION, true);
            return getAdapter().getBookmarksDao().queryBuilder().join(pagesInOrder).query();
        });
    }

    /**
     * In page order.
     */
    public static List<Bookmark> getBookmarksOfEdition(final long editionId) {
        return run(() -> {
            QueryBuilder<Page, Long> pagesInOrder = getAdapter().getPagesDao().queryBuilder()
                    .orderBy(Page.DB_COLUMN_POSITION, true);
            QueryBuilder<Bookmark, Long> queryBuilder = getAdapter().getBookmarksDao().queryBuilder();
            // Filters on the bookmark's own edition id column, not on the page's.
            queryBuilder.where().eq(Bookmark.DB_COLUMN_EDITION_ID, new SelectArg(editionId));
            return queryBuilder.join(pagesInOrder).query();
        });
    }

    public static boolean isPageBookmarked(final Page page) {
        return run(() -> {
            QueryBuilder<Bookmark, Long> queryBuilder = getAdapter().getBookmarksDao().queryBuilder();
            queryBuilder.where().eq(Bookmark.DB_COLUMN_PAGE_ID, new SelectArg(page.mId));
            // Counts instead of loading rows, so any bookmark of the page makes it true.
            return queryBuilder.countOf() > 0;
        });
    }

    public static Bookmark createBookmark(Page page) throws EditionNotFoundException {
        Bookmark bookmark = new Bookmark(page);
        // Inserts a new row on each call; isPageBookmarked is the check for an existing one.
        getAdapter().getBookmarksDao().create(bookmark);
        return bookmark;
    }

    public static void deleteBookmark(Bookmark bookmark) throws BookmarkNotFoundException {
        // delete returns the number of rows removed, so 0 means the bookmark was not stored.
        if (getAdapter().getBookmarksDao().delete(bookmark) == 0) {
            throw new BookmarkNotFoundException();
        }
    }

    public static void deleteBookmarkOfPage(final Page page) {
        run(() -> {
            DeleteBuilder<Bookmark, Long> deleteBuilder = getAdapter().getBookmarksDao().deleteBuilder();
            deleteBuilder.where().eq(Bookmark.DB_COLUMN_PAGE_ID, new SelectArg(page.mId));
            // Deleting nothing is not an error here, unlike in deleteBookmark.
            return deleteBuilder.delete();
        });
    }

    public static void deleteBookmarksOfEdition(final long editionId) {
        run(() -> {
            // Wrapped in run so that the SQLException from deleteByEditionId becomes unchecked.
            deleteByEditionId(getAdapter().getBookmarksDao(), Bookmark.DB_COLUMN_EDITION_ID, editionId);
            return null;
        });
    }
}
