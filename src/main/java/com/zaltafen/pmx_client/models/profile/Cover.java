/*
 * A kiosk entry that Gson parses and ORMLite stores in the covers table, with the edition id as
 * primary key and as getId. It holds what is displayed (title, description, image url, date, price
 * and currency), the product id in each store, a purchased flag and the url used to request the
 * edition itself. Each JSON key is mapped to its column by the annotations, not by the field
 * names; the image and purchased keys, for example, have columns named differently.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.models.AbstractDataObject;

import java.util.Date;

/**
 * The kiosk entry of an edition: what is shown before the edition itself is loaded, and how to
 * buy and request it. It is keyed by the edition id.
 */
@DatabaseTable(tableName = Cover.DB_TABLE_NAME)
public class Cover extends AbstractDataObject {

    public static final String DB_TABLE_NAME = "covers";

    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_DESCRIPTION = "description";
    public static final String DB_COLUMN_IMAGE_URL = "image_url";
    public static final String DB_COLUMN_EDITION_REQUEST_URL = "edition_request_url";
    public static final String DB_COLUMN_CATEGORY_ID = "category_id";
    public static final String DB_COLUMN_PRICE = "price";
    public static final String DB_COLUMN_CURRENCY = "currency";
    public static final String DB_COLUMN_GOOGLE_PRODUCT_ID = "google_product_id";
    public static final String DB_COLUMN_AMAZON_PRODUCT_ID = "amazon_product_id";
    public static final String DB_COLUMN_IS_PURCHASED = "is_purchased";
    public static final String DB_COLUMN_PUBLISHED_AT = "published_at";

    /**
     * The server's edition id is the primary key, so there is at most one cover row per edition.
     */
    @SerializedName("edition_id")
    @DatabaseField(id = true, columnName = DB_COLUMN_EDITION_ID)
    public long mEditionId;

    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    @SerializedName("description")
    @DatabaseField(columnName = DB_COLUMN_DESCRIPTION, dataType = DataType.LONG_STRING)
    public String mDescription;

    /**
     * The JSON key "image" is stored in the column "image_url"; only the annotations tie the two
     * together.
     */
    @SerializedName("image")
    @DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
    public String mImageUrl;

    /**
     * Answers with an EditionDownloadResponse; also the key of the edition's ETag.
     */
    @SerializedName("edition_request_url")
    @DatabaseField(columnName = DB_COLUMN_EDITION_REQUEST_URL)
    public String mEditionRequestUrl;

    /**
     * Refers to a Category by its id as a plain number, not as an ORMLite foreign field.
     */
    @SerializedName("category_id")
    @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID)
    public long mCategoryId;

    /**
     * Kept as sent, e.g. "2.99", and shown with the currency through Utils.formatPrice.
     */
    @SerializedName("price")
    @DatabaseField(columnName = DB_COLUMN_PRICE)
    public String mPrice;

    @SerializedName("currency")
    @DatabaseField(columnName = DB_COLUMN_CURRENCY)
    public String mCurrency;

    /**
     * One product id per store, each in its own column; the store used at purchase picks which one
     * is read.
     */
    @SerializedName("google_product_id")
    @DatabaseField(columnName = DB_COLUMN_GOOGLE_PRODUCT_ID)
    public String mGoogleProductId;

    @SerializedName("amazon_product_id")
    @DatabaseField(columnName = DB_COLUMN_AMAZON_PRODUCT_ID)
    public String mAmazonProductId;

    /**
     * The JSON key "purchased" is stored as "is_purchased"; a body without the key leaves this
     * false.
     */
    @SerializedName("purchased")
    @DatabaseField(columnName = DB_COLUMN_IS_PURCHASED)
    public boolean mIsPurchased;

    /**
     * How the date string becomes a Date depends on the Gson instance that parses the cover.
     */
    @SerializedName("published_at")
    @DatabaseField(columnName = DB_COLUMN_PUBLISHED_AT)
    public Date mPublishedAt;

    /**
     * No-argument constructor that ORMLite and Gson use.
     */
    public Cover() {
    }

    /**
     * Because the edition id serves as the id, sorting covers by id sorts them by edition id.
     */
    @Override
    public long getId() {
        return mEditionId;
    }
}
