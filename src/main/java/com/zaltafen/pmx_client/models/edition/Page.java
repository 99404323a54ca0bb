/*
 * Maps one page of an edition as both a Gson JSON model and an ORMLite row in the pages table, and
 * acts as a downloadable image resource with a local file and thumbnail. Its edition id comes from
 * the linked Edition object when present, and otherwise from a database lookup cached in memory.
 * FileHelper derives the file paths from the page, so resource deletion and existence checks
 * depend on the edition id being resolvable.
 */
package com.zaltafen.pmx_client.models.edition;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.interfaces.HasResource;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = Page.DB_TABLE_NAME)
public class Page extends DownloadableFile implements HasResource {

    public static final String LOG_TAG = Page.class.getSimpleName();
    public static final String DB_TABLE_NAME = "pages";

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_INDEX = "index";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_HEIGHT = "height";
    public static final String DB_COLUMN_WIDTH = "width";
    public static final String DB_COLUMN_IMAGE_URL = "image_url";
    public static final String DB_COLUMN_WIDGETS_ID = "widgets_id";
    public static final String DB_COLUMN_POSITION = "position";

    @SerializedName("id")
    @DatabaseField(id = true, columnName = DB_COLUMN_ID)
    public long mId;

    /**
     * Has no SerializedName, so Gson never fills it from JSON; it is set from code or loaded from
     * the database.
     */
    @DatabaseField(columnName = DB_COLUMN_INDEX)
    public int mIndex;

    /**
     * May hold a placeholder Edition carrying only an id, as created by the two-argument
     * constructor and by setEditionId.
     */
    @DatabaseField(foreign = true, columnName = DB_COLUMN_EDITION_ID, foreignAutoRefresh = true)
    private Edition mEdition;

    @SerializedName("height")
    @DatabaseField(columnName = DB_COLUMN_HEIGHT)
    public int mHeight;

    @SerializedName("width")
    @DatabaseField(columnName = DB_COLUMN_WIDTH)
    public int mWidth;

    @SerializedName("image")
    @DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
    public String mImageUrl;

    @SerializedName("position")
    @DatabaseField(columnName = DB_COLUMN_POSITION)
    public int mPosition;

    @SerializedName("widgets")
    @ForeignCollectionField(columnName = DB_COLUMN_WIDGETS_ID)
    private Collection<Widget> mWidgets;

    /**
     * Zero means the id has not been looked up yet.
     */
    private long mCachedEditionId;

    public Page() {
    }

    public Page(long id) {
        mId = id;
    }

    public Page(long id, long editionId) {
        mId = id;
        mEdition = new Edition(editionId);
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public long getEditionId() throws EditionNotFoundException {
        // A linked edition wins; the database is queried only when there is none.
        return mEdition == null ? getEditionIdFromDatabase() : mEdition.mId;
    }

    private long getEditionIdFromDatabase() throws EditionNotFoundException {
        // A lookup result of 0 is not remembered, so the next call queries again.
        if (mCachedEditionId == 0) {
            mCachedEditionId = DatabaseHelper.getEditionIdOfPage(mId);
        }
        return mCachedEditionId;
    }

    @Override
    public void deleteResources() throws EditionNotFoundException {
        // Deletes the full image and then the thumbnail; if a path cannot be built, the exception
        // propagates before that file is deleted.
        FileHelper.deleteFile(getImagePath());
        FileHelper.deleteFile(getThumbnailPath());
    }

    public void setEditionId(long editionId) {
        if (mEdition == null) {
            mEdition = new Edition(editionId);
        } else {
            // Changes the id of the referenced Edition instance itself, so any other holder of
            // that object sees the new id.
            mEdition.mId = editionId;
        }
    }

    @Override
    public String getDownloadUrl() {
        return mImageUrl;
    }

    public String getImagePath() throws EditionNotFoundException {
        return FileHelper.getPathToPage(this);
    }

    public String getThumbnailPath() throws EditionNotFoundException {
        return FileHelper.getPathToPageThumbnail(this);
    }

    public ArrayList<Widget> getWidgets() {
        // Always returns a new list, which is empty when Utils.isCollectionEmpty reports the
        // collection empty, so callers never get null and cannot change mWidgets.
        return Utils.isCollectionEmpty(mWidgets) ? new ArrayList<Widget>()
                : new ArrayList<Widget>(mWidgets);
    }

    public void setWidgets(List<Widget> widgets) {
        mWidgets = widgets;
    }

    public void setEdition(Edition edition) {
        mEdition = edition;
    }

    @Override
    public boolean hasResourceOnDisk() {
        boolean isExisting = false;
        // Any failure, such as an unknown edition id while building the path, is logged and
        // reported as no file on disk.
        try {
            isExisting = FileHelper.isExisting(getImagePath());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: hasResourceOnDisk ::" + e, e);
        }
        return isExisting;
    }
}
