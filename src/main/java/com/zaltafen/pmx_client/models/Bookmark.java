/*
 * A bookmark stored with ORMLite in its own table. Its id is generated by the database and its
 * page is a foreign reference that is loaded whenever the bookmark is read. The edition id is
 * copied from the page when the bookmark is made, so bookmarks can be looked up by edition without
 * loading pages.
 */
package com.zaltafen.pmx_client.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Page;

/**
 * A page the user bookmarked. Only stored locally, never sent to or read from the server.
 */
@DatabaseTable(tableName = Bookmark.DB_TABLE_NAME)
public class Bookmark extends AbstractDataObject {

    public static final String DB_TABLE_NAME = "bookmarks";

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_PAGE_ID = "page_id";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";

    /**
     * Generated by the database on insert; stays 0 on a bookmark that has not been stored yet.
     */
    @DatabaseField(generatedId = true, columnName = DB_COLUMN_ID)
    public long mId;

    /**
     * Only the page id is stored; foreignAutoRefresh loads the whole page on read, and a missing
     * page row leaves this null.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = DB_COLUMN_PAGE_ID)
    private Page mPage;

    /**
     * A copy of the page's edition id, kept in its own column so queries by edition need no join.
     */
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID)
    public long mEditionId;

    /**
     * No-argument constructor that ORMLite needs to build rows.
     */
    public Bookmark() {
    }

    /**
     * The edition id is taken from the page, so it must be attached or found in the database.
     */
    public Bookmark(Page page) throws EditionNotFoundException {
        mPage = page;
        mEditionId = page.getEditionId();
    }

    @Override
    public long getId() {
        return mId;
    }

    /**
     * Throws instead of returning null, so a bookmark whose page is gone must be handled
     * explicitly.
     */
    public Page getPage() throws PageNotFoundException {
        if (mPage == null) {
            throw new PageNotFoundException();
        }
        return mPage;
    }

    public int getPageIndex() throws PageNotFoundException {
        return getPage().mIndex;
    }

    public long getEditionId() {
        return mEditionId;
    }
}
