/*
 * Maps one of the user's subscriptions from json onto a row of the subscriptions table. The HAL
 * "_links" object is parsed but has no DatabaseField, so initUrlsFromJsonHalLinks must copy the
 * cancellation url into its own column after parsing and before storing. A subscription read back
 * from the database has mLinks null, and calling that method on it throws.
 */
package com.zaltafen.pmx_client.models.user;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.AbstractDataObject;
import com.zaltafen.pmx_client.models.hal.links.SubscriptionLinks;

import java.util.Date;

/**
 * A subscription the user holds. Subscriptions of both stores are stored in this one table and
 * read back as this class.
 */
@DatabaseTable(tableName = Subscription.DB_TABLE_NAME)
public class Subscription extends AbstractDataObject {

    public static final String DB_TABLE_NAME = "subscriptions";

    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_SUBSCRIPTION_TYPE_ID = "subscription_type_id";
    public static final String DB_COLUMN_TO = "valid_to";
    public static final String DB_COLUMN_IS_CANCELLED = "is_cancelled";
    public static final String DB_COLUMN_CANCELLATION_URL = "cancellation_url";

    @SerializedName("id")
    @DatabaseField(id = true, columnName = DB_COLUMN_ID)
    public long mId;

    @SerializedName("subscription_type_id")
    @DatabaseField(columnName = DB_COLUMN_SUBSCRIPTION_TYPE_ID)
    public long mSubscriptionTypeId;

    /**
     * The day the subscription ends.
     */
    @SerializedName("valid_to")
    @DatabaseField(columnName = DB_COLUMN_TO)
    public Date mTo;

    /**
     * The json key is "cancelled" while the column is "is_cancelled"; an absent key leaves it
     * false.
     */
    @SerializedName("cancelled")
    @DatabaseField(columnName = DB_COLUMN_IS_CANCELLED)
    public boolean mIsCancelled;

    /**
     * Filled from the "_links" by initUrlsFromJsonHalLinks, so it can be stored.
     */
    @DatabaseField(columnName = DB_COLUMN_CANCELLATION_URL)
    public String mCancellationUrl;

    /**
     * Only set right after Gson parsing; it is not a column and so is never stored.
     */
    @SerializedName("_links")
    private SubscriptionLinks mLinks;

    public Subscription() {
    }

    @Override
    public long getId() {
        return mId;
    }

    /**
     * Throws when the parsed json carried no "_links" object, leaving mCancellationUrl unchanged.
     */
    public void initUrlsFromJsonHalLinks() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("cancellation");
        }
        mCancellationUrl = mLinks.getCancellationUrl();
    }
}
