/*
 * Stores one edition given in the server's JSON shape before every test, then reads it back
 * through the database helpers: pages, widgets, reading position, bookmarks, full-text search and
 * the not-found exceptions. setUp empties every table it touches, so each test begins with exactly
 * the three pages and four widgets of EDITION_JSON and no covers or bookmarks. Tests that need a
 * cover create their own row.
 */
package com.zaltafen.pmx_client.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.GsonHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The database layer on Robolectric's SQLite, fed with an edition in the server's JSON shape.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private static final long EDITION_ID = 7;

    // Pages come out of position order; page 12 holds two widgets.
    private static final String EDITION_JSON = "{\"edition_id\": 7, \"name\": \"Spring\", \"number_of_pages\": 3,"
            + " \"preview\": true, \"pages\": ["
            + "{\"id\": 12, \"position\": 2, \"image\": \"http://localhost:8765/files/editions/7/pages/2.jpg\","
            + " \"width\": 800, \"height\": 1000, \"widgets\": ["
            + "  {\"id\": 120, \"type\": \"TEXT\", \"content\": \"The harbour of Hamburg at dawn.\", \"x\": 1, \"y\": 2,"
            + "   \"width\": 3, \"height\": 4},"
            + "  {\"id\": 121, \"type\": \"IMAGE\", \"content\": \"http://localhost:8765/files/widgets/121.jpg\"}]},"
            + "{\"id\": 11, \"position\": 1, \"image\": \"http://localhost:8765/files/editions/7/pages/1.jpg\","
            + " \"widgets\": [{\"id\": 110, \"type\": \"TEXT\", \"content\": \"Nothing to see here.\"}]},"
            + "{\"id\": 13, \"position\": 3, \"image\": \"http://localhost:8765/files/editions/7/pages/3.jpg\","
            + " \"widgets\": [{\"id\": 130, \"type\": \"TEXT\", \"content\": \"Back in HAMBURG for the night.\"}]}]}";

    /**
     * Covers are cleared as well, so getCover and getLastCoverUrl find no rows unless a test
     * creates one.
     */
    @Before
    public void setUp() throws Exception {
        DatabaseAdapter adapter = DatabaseAdapter.getInstance();
        for (Class<?> table : new Class<?>[] { Edition.class, Page.class, Widget.class, Bookmark.class, Cover.class }) {
            adapter.clearTable(table);
        }
        DatabaseHelper.persistEdition(parseEdition(EDITION_JSON));
    }

    /**
     * Parses with the app's own Gson parser, so the stored edition carries whatever ids, positions
     * and widget types that parser reads from the JSON.
     */
    private static Edition parseEdition(String json) throws Exception {
        return GsonHelper.parseEditionFromReader(new BufferedReader(new StringReader(json)));
    }

    @Test
    public void storedEditionIsReadBackInPageOrderWithItsWidgets() throws Exception {
        Edition edition = DatabaseHelper.getEdition(EDITION_ID);
        List<Page> pages = edition.getPages();
        assertEquals(3, pages.size());
        for (int i = 0; i < pages.size(); i++) {
            // The JSON lists page 12 first, yet pages come back ordered by position: ids 11, 12,
            // 13 at indexes 0, 1, 2.
            assertEquals(11 + i, pages.get(i).mId);
            assertEquals(i, pages.get(i).mIndex);
            assertEquals(EDITION_ID, pages.get(i).getEditionId());
        }
        // Page index 1 is page 12, the only page with two widgets.
        List<Widget> widgets = edition.getPage(1).getWidgets();
        assertEquals(2, widgets.size());
        assertEquals(WidgetType.TEXT, DatabaseHelper.getWidget(120).getType());
        assertEquals(12, DatabaseHelper.getWidget(120).getPage().mId);
        assertEquals(EDITION_ID, DatabaseHelper.getWidget(121).getEditionId());
        assertEquals(EDITION_ID, DatabaseHelper.getEditionIdOfPage(13));
        // 121 is the edition's only IMAGE widget; every other widget is TEXT.
        assertEquals(121, DatabaseHelper.getImageWidgetsOfEdition(EDITION_ID).get(0).mId);

        // The reading position is stored; one past the last page of a preview is its payment page.
        DatabaseHelper.setLastSelectedPageIndex(EDITION_ID, 2);
        // After storing index 2, getCurrentPageIndex answers 2; the -1 argument is not used for
        // the result.
        assertEquals(2, DatabaseHelper.getEdition(EDITION_ID).getCurrentPageIndex(-1));
        DatabaseHelper.setLastSelectedPageIndex(EDITION_ID, 3);
        // The edition has 3 pages and is a preview, so index 3 is one past the last page.
        assertTrue(DatabaseHelper.getEdition(EDITION_ID).isCurPagePayment());
    }

    @Test
    public void storingAgainReplacesPagesButKeepsFetchedWidgetFiles() throws Exception {
        // The local file path is set directly on the stored row, as a finished download would
        // leave it, so the second persist can be checked against it.
        Widget imageWidget = DatabaseHelper.getWidget(121);
        imageWidget.setLocalFilePath("/data/widgets/121.jpg");
        DatabaseAdapter.getInstance().getWidgetsDao().update(imageWidget);

        // The reluctant match runs from page 11's opening brace to the first "]}," after it, the
        // end of its widget list. This drops page 11 and widget 110 and leaves pages 12 and 13.
        String withoutFirstPage = EDITION_JSON.replaceFirst("\\{\"id\": 11, .*?\\]\\},", "");
        DatabaseHelper.persistEdition(parseEdition(withoutFirstPage));

        assertEquals(2, DatabaseHelper.getEdition(EDITION_ID).getPagesCount());
        assertEquals(12, DatabaseHelper.getPagesOfEdition(EDITION_ID).get(0).mId);
        // Indexes follow the stored order, not the position field: page 12 keeps position 2 yet
        // comes back at index 0.
        assertEquals(0, DatabaseHelper.getPage(12).mIndex);
        // Re-persisting the edition does not overwrite the local path of a widget that is still
        // present.
        assertEquals("/data/widgets/121.jpg", DatabaseHelper.getWidget(121).getLocalFilePath());
        assertMissing(() -> DatabaseHelper.getWidget(110), WidgetNotFoundException.class);
    }

    @Test
    public void bookmarksAreCreatedQueriedAndDeleted() throws Exception {
        Page lastPage = DatabaseHelper.getPage(13);
        Page firstPage = DatabaseHelper.getPage(11);
        assertFalse(DatabaseHelper.isPageBookmarked(lastPage));

        DatabaseHelper.createBookmark(lastPage);
        Bookmark firstBookmark = DatabaseHelper.createBookmark(firstPage);
        assertTrue(DatabaseHelper.isPageBookmarked(lastPage));
        List<Bookmark> bookmarks = DatabaseHelper.getBookmarksOfEdition(EDITION_ID);
        assertEquals(2, bookmarks.size());
        // The last page was bookmarked first, yet its bookmark comes second: bookmarks come back
        // ordered by page index (0, then 2), not by creation.
        assertEquals(0, bookmarks.get(0).getPageIndex());
        assertEquals(2, bookmarks.get(1).getPageIndex());
        // An edition id with no bookmarks gives an empty list.
        assertTrue(DatabaseHelper.getBookmarksOfEdition(8).isEmpty());

        DatabaseHelper.deleteBookmarkOfPage(lastPage);
        assertFalse(DatabaseHelper.isPageBookmarked(lastPage));
        DatabaseHelper.deleteBookmark(firstBookmark);
        assertTrue(DatabaseHelper.getBookmarks().isEmpty());
        // Deleting the same bookmark a second time raises BookmarkNotFoundException.
        assertMissing(() -> DatabaseHelper.deleteBookmark(firstBookmark), BookmarkNotFoundException.class);
    }

    @Test
    public void searchFindsArticlesOfTheEditionIgnoringCase() throws Exception {
        // Search results take the edition title from its cover row, so a cover for edition 7 is
        // created first.
        Cover cover = new Cover();
        cover.mEditionId = EDITION_ID;
        cover.mTitle = "Spring issue";
        DatabaseAdapter.getInstance().getCoversDao().create(cover);

        List<SearchResult> results = new SearchHelper().getSearchResultsOfEdition(EDITION_ID, "hamBurg");
        // "hamBurg" matches "Hamburg" on page 12 and "HAMBURG" on page 13, but nothing on page 11.
        // The results come in page order.
        assertEquals(2, results.size());
        SearchResult first = results.get(0);
        assertEquals(120, first.mTextWidgetId);
        assertEquals(12, first.mPageId);
        assertEquals(2, first.mPagePosition);
        assertEquals(EDITION_ID, first.mEditionId);
        assertEquals("Spring issue", first.mEditionTitle);
        // The phrase is kept exactly as typed, not lower-cased.
        assertEquals("hamBurg", first.mSearchPhrase);
        assertEquals("The harbour of Hamburg at dawn.", first.mArticleText);
        assertEquals(130, results.get(1).mTextWidgetId);

        assertTrue(new SearchHelper().getSearchResultsOfEdition(EDITION_ID, "Berlin").isEmpty());
        // Image urls are no articles.
        assertTrue(new SearchHelper().getSearchResultsOfEdition(EDITION_ID, "121.jpg").isEmpty());
    }

    @Test
    public void missingRowsRaiseTheirNotFoundException() {
        assertMissing(() -> DatabaseHelper.getEdition(99), EditionNotFoundException.class);
        assertMissing(() -> DatabaseHelper.getEditionIdOfPage(99), EditionNotFoundException.class);
        assertMissing(() -> DatabaseHelper.getPage(99), PageNotFoundException.class);
        assertMissing(() -> DatabaseHelper.getWidget(99), WidgetNotFoundException.class);
        // The edition row exists, but setUp left no cover row, so the cover lookup alone fails.
        assertMissing(() -> DatabaseHelper.getCover(EDITION_ID), CoverNotFoundException.class);
        assertMissing(DatabaseHelper::getLastCoverUrl, CoverNotFoundException.class);
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Compares exact classes, so a subclass of the expected exception fails the assertion. The
     * AssertionError from fail is not an Exception, so it passes the catch and reaches JUnit.
     */
    private static void assertMissing(Call call, Class<? extends Exception> expected) {
        try {
            call.run();
            fail("expected " + expected.getSimpleName());
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
        }
    }
}
