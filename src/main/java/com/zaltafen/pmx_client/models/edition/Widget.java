/*
 * A widget that Gson fills from the server's JSON and ORMLite stores in the widgets table. The id,
 * type, content, description and hotzone come from JSON. The page, the edition id and the local
 * file path are set on the client. isDownloadableWidget decides whether a file is fetched by
 * combining a fixed set of types with a network-url check. After the download the downloader
 * stores the location through setLocalFilePath, and hasResourceOnDisk checks both that path and
 * the file it points to.
 */
package com.zaltafen.pmx_client.models.edition;

import android.webkit.URLUtil;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;

/**
 * An interactive area (hotzone) on a page. Its content depends on the type: a file url for media
 * and packaged widgets, a web url, a page id, a mail address or an article text.
 */
@DatabaseTable(tableName = Widget.DB_TABLE_NAME)
public class Widget extends DownloadableFile {

    public static final String DB_TABLE_NAME = "widgets";

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TYPE = "type";
    public static final String DB_COLUMN_CONTENT = "content";
    public static final String DB_COLUMN_DESCRIPTION = "description";
    public static final String DB_COLUMN_X = "x";
    public static final String DB_COLUMN_Y = "y";
    public static final String DB_COLUMN_WIDTH = "width";
    public static final String DB_COLUMN_HEIGHT = "height";
    public static final String DB_COLUMN_PAGE_ID = "page_id";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_LOCAL_FILE_PATH = "local_file_path";

    /**
     * Types outside this set are never downloaded, whatever their content holds.
     */
    private static final Set<WidgetType> DOWNLOADABLE_TYPES = EnumSet.of(WidgetType.IMAGE,
            WidgetType.IMAGE_CLIPPING, WidgetType.VIDEO, WidgetType.AUDIO, WidgetType.CLASSIC,
            WidgetType.GALLERY, WidgetType.MAPS);

    /**
     * The server's id is the primary key rather than a generated one, so it must be unique across
     * all widgets.
     */
    @SerializedName("id")
    @DatabaseField(id = true, columnName = DB_COLUMN_ID)
    public long mId;

    /**
     * A type string Gson can't match leaves this null; EnumSet.contains(null) is false, so such a
     * widget is never downloadable.
     */
    @SerializedName("type")
    @DatabaseField(columnName = DB_COLUMN_TYPE)
    private WidgetType mType;

    /**
     * LONG_STRING lets content longer than ORMLite's default string width, such as article text,
     * be stored.
     */
    @SerializedName("content")
    @DatabaseField(columnName = DB_COLUMN_CONTENT, dataType = DataType.LONG_STRING)
    public String mContent;

    @SerializedName("description")
    @DatabaseField(columnName = DB_COLUMN_DESCRIPTION, dataType = DataType.LONG_STRING)
    public String mDescription;

    /**
     * The hotzone in the pixels of the page image (Page.mWidth x Page.mHeight).
     */
    @SerializedName("x")
    @DatabaseField(columnName = DB_COLUMN_X)
    public int mX;

    @SerializedName("y")
    @DatabaseField(columnName = DB_COLUMN_Y)
    public int mY;

    @SerializedName("width")
    @DatabaseField(columnName = DB_COLUMN_WIDTH)
    public int mWidth;

    @SerializedName("height")
    @DatabaseField(columnName = DB_COLUMN_HEIGHT)
    public int mHeight;

    /**
     * Only the page id is stored; foreignAutoRefresh loads the page when the widget is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = DB_COLUMN_PAGE_ID)
    private Page mPage;

    /**
     * Not read from JSON; set locally when the edition is stored, like Page.mIndex.
     */
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID)
    private long mEditionId;

    /**
     * Set by the downloader. For packaged widgets (CLASSIC, GALLERY, MAPS) this is the folder the
     * package was unpacked into, ending with a separator, so "index.html" can be appended.
     */
    @DatabaseField(columnName = DB_COLUMN_LOCAL_FILE_PATH)
    private String mLocalFilePath;

    /**
     * No-argument constructor that ORMLite and Gson use.
     */
    public Widget() {
    }

    @Override
    public long getId() {
        return mId;
    }

    public WidgetType getType() {
        return mType;
    }

    /**
     * Throws when the widget was read without its page or setPage was never called.
     */
    public Page getPage() throws PageNotFoundException {
        if (mPage == null) {
            throw new PageNotFoundException();
        }
        return mPage;
    }

    /**
     * Has to be set before the widget is stored, or its page_id column stays empty.
     */
    public void setPage(Page page) {
        mPage = page;
    }

    public int getPageIndex() throws PageNotFoundException {
        return getPage().mIndex;
    }

    @Override
    public long getEditionId() {
        return mEditionId;
    }

    public void setEditionId(long editionId) {
        mEditionId = editionId;
    }

    public String getLocalFilePath() {
        return mLocalFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        mLocalFilePath = localFilePath;
    }

    /**
     * The content is the url of the widget's file.
     */
    @Override
    public String getDownloadUrl() {
        return mContent;
    }

    /**
     * Media and packaged widgets whose content is a http(s) url have a file to fetch.
     */
    public boolean isDownloadableWidget() {
        return DOWNLOADABLE_TYPES.contains(mType) && URLUtil.isNetworkUrl(mContent);
    }

    /**
     * Only external url widgets leave the app; the other url widgets open in the app's web view.
     */
    public boolean isExternalBrowserWidget() {
        // All other types, including the other url types, give false.
        return mType == WidgetType.URL_EXTERN;
    }

    @Override
    public boolean hasResourceOnDisk() {
        // The null check runs first because new File(null) throws; a stored path whose file was
        // deleted also reads as not on disk.
        return mLocalFilePath != null && new File(mLocalFilePath).exists();
    }
}
