/*
 * Serves both as the Gson target and as the OrmLite row. The SerializedName keys map the server
 * json onto the fields, and the DB_COLUMN constants name the columns of the special_interests
 * table, so one parsed object can be stored without copying.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.models.AbstractDataObject;

/**
 * A link of the publisher's choice, listed in the sharing screens and opened in the external
 * browser.
 */
@DatabaseTable(tableName = SpecialInterest.DB_TABLE_NAME)
public class SpecialInterest extends AbstractDataObject {

    public static final String DB_TABLE_NAME = "special_interests";

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_URL = "url";
    public static final String DB_COLUMN_IMAGE_URL = "image_url";

    /**
     * Server id, used as the table's primary key and returned by getId.
     */
    @SerializedName("id")
    @DatabaseField(id = true, columnName = DB_COLUMN_ID)
    public long mId;

    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    @SerializedName("url")
    @DatabaseField(columnName = DB_COLUMN_URL)
    public String mUrl;

    /**
     * The json key "image" and the column "image_url" differ, so a rename must touch the matching
     * side only.
     */
    @SerializedName("image")
    @DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
    public String mImageUrl;

    public SpecialInterest() {
    }

    @Override
    public long getId() {
        return mId;
    }
}
