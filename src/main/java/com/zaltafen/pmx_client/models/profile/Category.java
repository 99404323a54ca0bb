/*
 * A category model that Gson fills from the server and ORMLite stores, keyed by the server's id.
 * Together with the name it keeps the paging state the server reports: the page loaded last, the
 * total number of pages, and the url of the next page. getNextPageUrl turns a missing next url
 * into an exception, so callers can tell the end of paging apart from a url.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.AbstractDataObject;

/**
 * A category of covers. Its covers come in pages; the category keeps which page was loaded last
 * and where the next one is. The id 0 stands for all editions.
 */
@DatabaseTable(tableName = Category.DB_TABLE_NAME)
public class Category extends AbstractDataObject {

    public static final String DB_TABLE_NAME = "categories";

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_NAME = "name";
    public static final String DB_COLUMN_CURRENT_PAGE_NUMBER = "current_page";
    public static final String DB_COLUMN_TOTAL_PAGES = "total_pages";
    public static final String DB_COLUMN_NEXT_PAGE_URL = "next_page_url";

    /**
     * The server's id is the primary key, so storing the same category again refers to the same
     * row.
     */
    @SerializedName("id")
    @DatabaseField(id = true, columnName = DB_COLUMN_ID)
    public long mId;

    @SerializedName("name")
    @DatabaseField(columnName = DB_COLUMN_NAME)
    public String mName;

    /**
     * Counted from 1: with 3 pages, 3 is the last.
     */
    @SerializedName("current_page")
    @DatabaseField(columnName = DB_COLUMN_CURRENT_PAGE_NUMBER)
    public int mCurrentPageNumber;

    /**
     * Compared with mCurrentPageNumber: current 2 of total 3 leaves one page to fetch from
     * mNextPageUrl, and 3 of 3 leaves none.
     */
    @SerializedName("total_pages")
    @DatabaseField(columnName = DB_COLUMN_TOTAL_PAGES)
    public int mTotalPages;

    /**
     * Stored with the category, so after a reload getNextPageUrl returns the url saved last.
     */
    @SerializedName("next_page_url")
    @DatabaseField(columnName = DB_COLUMN_NEXT_PAGE_URL)
    public String mNextPageUrl;

    /**
     * No-argument constructor that ORMLite and Gson use.
     */
    public Category() {
    }

    @Override
    public long getId() {
        return mId;
    }

    /**
     * Throws on the last page, where the server sends no next page url.
     */
    public String getNextPageUrl() throws LinkNotInJsonException {
        if (mNextPageUrl == null) {
            throw new LinkNotInJsonException("next_page_url");
        }
        return mNextPageUrl;
    }
}
