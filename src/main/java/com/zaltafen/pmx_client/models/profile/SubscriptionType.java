/*
 * Describes one purchasable subscription both as parsed json and as a row of subscription_types,
 * with the same field serving both through its two annotations. Prices stay as the server's text,
 * and the covered categories travel as one serialized list column, read back through
 * getCategoryIds so callers never see null.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.models.AbstractDataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscription that can be bought, with its product id in each store and the categories it
 * covers.
 */
@DatabaseTable(tableName = SubscriptionType.DB_TABLE_NAME)
public class SubscriptionType extends AbstractDataObject {

    public static final String DB_TABLE_NAME = "subscription_types";

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_DURATION_UNIT = "duration_unit";
    public static final String DB_COLUMN_PRICE = "price";
    public static final String DB_COLUMN_CURRENCY = "currency";
    public static final String DB_COLUMN_GOOGLE_PRODUCT_ID = "google_product_id";
    public static final String DB_COLUMN_AMAZON_PRODUCT_ID = "amazon_product_id";
    public static final String DB_COLUMN_CATEGORY_IDS = "category_ids";

    @SerializedName("id")
    @DatabaseField(id = true, columnName = DB_COLUMN_ID)
    public long mId;

    @SerializedName("title")
    @DatabaseField(columnName = DB_COLUMN_TITLE)
    public String mTitle;

    /**
     * "months" for a monthly subscription; any other unit is shown as yearly.
     */
    @SerializedName("duration_unit")
    @DatabaseField(columnName = DB_COLUMN_DURATION_UNIT)
    public String mDurationUnit;

    /**
     * Kept as the text the server sends; nothing here converts it to a number, so it is shown or
     * compared as a string together with mCurrency.
     */
    @SerializedName("price")
    @DatabaseField(columnName = DB_COLUMN_PRICE)
    public String mPrice;

    @SerializedName("currency")
    @DatabaseField(columnName = DB_COLUMN_CURRENCY)
    public String mCurrency;

    /**
     * Either store id may be absent from the json and then stays null.
     */
    @SerializedName("google_product_id")
    @DatabaseField(columnName = DB_COLUMN_GOOGLE_PRODUCT_ID)
    public String mGoogleProductId;

    @SerializedName("amazon_product_id")
    @DatabaseField(columnName = DB_COLUMN_AMAZON_PRODUCT_ID)
    public String mAmazonProductId;

    /**
     * Stored serialized in one column; an ArrayList because that column needs a Serializable type.
     */
    @SerializedName("category_ids")
    @DatabaseField(columnName = DB_COLUMN_CATEGORY_IDS, dataType = DataType.SERIALIZABLE)
    private ArrayList<Long> mCategoryIds;

    public SubscriptionType() {
    }

    @Override
    public long getId() {
        return mId;
    }

    /**
     * Never returns null; without ids it returns an empty list.
     */
    public List<Long> getCategoryIds() {
        // Returns the field itself when it is set, so a caller that changes the returned list
        // changes this object; the empty fallback is a new list on each call and is never stored
        // back.
        return mCategoryIds == null ? new ArrayList<Long>() : mCategoryIds;
    }
}
