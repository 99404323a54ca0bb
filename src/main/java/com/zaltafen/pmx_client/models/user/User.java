/*
 * Models a user both as a request body built from email and password and as a HAL response with
 * links and embedded subscription lists. URL getters first check that the _links block exists and
 * then delegate to UserLinks, so LinkNotInJsonException can come from either level. Subscription
 * getters check the _embedded block the same way with DataNotInJsonException. After
 * deserialisation, initSubscriptionUrlsFromJsonHalLinks asks each embedded subscription to set up
 * its own URLs.
 */
package com.zaltafen.pmx_client.models.user;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.embedded.UserEmbedded;
import com.zaltafen.pmx_client.models.hal.links.UserLinks;

import java.util.List;

public class User
{
	@SerializedName("anonymous")
	public boolean mIsAnonym;

	@SerializedName("auth_token")
	public String mAuthToken;

	@SerializedName("email")
	public String mEmail;

	@SerializedName("password")
	public String mPassword;

	@SerializedName("public_id")
	public String mPublicId;

	@SerializedName("_links")
	private UserLinks mLinks;

	@SerializedName("_embedded")
	private UserEmbedded mEmbedded;


	public User(String mEmail, String mPassword)
	{
		this.mEmail = mEmail;
		this.mPassword = mPassword;
	}

	/**
	 * Serialises a copy holding only email and password, so token, public id, links and embedded
	 * data are null and Gson skips them by default; the primitive anonymous flag is still written,
	 * e.g. {"user":{"anonymous":false,"email":"e","password":"p"}}.
	 */
	public String toJsonString()
	{
		User tempUser = new User(mEmail, mPassword);

		return "{\"user\":" + new Gson().toJson(tempUser) + "}";
	}

	public String getGCMRegisterIdUrl() throws LinkNotInJsonException
	{
		if (mLinks == null)
		{
			throw new LinkNotInJsonException("push_tokens");
		}
		return mLinks.getGCMRegisterIdUrl();
	}

	/**
	 * Throws only when the whole _embedded block was absent; otherwise the list is returned as
	 * UserEmbedded holds it.
	 */
	public List<GoogleSubscription> getGoogleSubscriptionsFromJson()
			throws DataNotInJsonException
	{
		if (mEmbedded == null)
		{
			throw new DataNotInJsonException("google_subscriptions");
		}
		return mEmbedded.mGoogleSubscriptions;
	}

	public List<AmazonSubscription> getAmazonSubscriptionsFromJson()
			throws DataNotInJsonException
	{
		if (mEmbedded == null)
		{
			throw new DataNotInJsonException("amazon_subscriptions");
		}
		return mEmbedded.mAmazonSubscriptions;
	}

	/**
	 * Creates the _embedded holder on demand, because a User made by the constructor has none.
	 */
	public void setGoogleSubscriptionsFromJson(List<GoogleSubscription> googleSubscriptionsFromJson)
	{
		if (mEmbedded == null)
		{
			mEmbedded = new UserEmbedded();
		}
		mEmbedded.setGoogleSubscriptions(googleSubscriptionsFromJson);
	}

	public void setAmazonSubscriptionsFromJson(List<AmazonSubscription> amazonSubscriptionsFromJson)
	{
		if (mEmbedded == null)
		{
			mEmbedded = new UserEmbedded();
		}
		mEmbedded.setAmazonSubscriptions(amazonSubscriptionsFromJson);
	}

	public String getGoogleSubscriptionUrl() throws LinkNotInJsonException
	{
		if (mLinks == null)
		{
			throw new LinkNotInJsonException("google_subscription");
		}
		return mLinks.getGoogleSubscriptionUrl();
	}

	public String getGooglePurchasesUrl() throws LinkNotInJsonException
	{
		if (mLinks == null)
		{
			throw new LinkNotInJsonException("google_purchase");
		}
		return mLinks.getGooglePurchasesUrl();
	}

	public String getAmazonSubscriptionUrl() throws LinkNotInJsonException
	{
		if (mLinks == null)
		{
			throw new LinkNotInJsonException("amazon_subscription");
		}
		return mLinks.getAmazonSubscriptionUrl();
	}

	public String getAmazonPurchasesUrl() throws LinkNotInJsonException
	{
		if (mLinks == null)
		{
			throw new LinkNotInJsonException("amazon_purchase");
		}
		return mLinks.getAmazonPurchasesUrl();
	}

	public String getRestoreUrl() throws LinkNotInJsonException
	{
		if (mLinks == null)
		{
			throw new LinkNotInJsonException("restore");
		}
		return mLinks.getRestoreUrl();
	}

	public String getLoginUrl() throws LinkNotInJsonException
	{
		if (mLinks == null)
		{
			throw new LinkNotInJsonException("login");
		}
		return mLinks.getLoginUrl();
	}

	public String getLogoutUrl() throws LinkNotInJsonException
	{
		if (mLinks == null)
		{
			throw new LinkNotInJsonException("logout");
		}
		return mLinks.getLogoutUrl();
	}

	public String getRegisterUrl() throws LinkNotInJsonException
	{
		if (mLinks == null)
		{
			throw new LinkNotInJsonException("register");
		}
		return mLinks.getRegisterUrl();
	}

	/**
	 * A missing _embedded block is not an error here. Google subscriptions run first, and an
	 * exception from any one of them ends the call, so the remaining subscriptions and all Amazon
	 * ones are not processed.
	 */
	public void initSubscriptionUrlsFromJsonHalLinks() throws LinkNotInJsonException
	{
		if (mEmbedded != null)
		{
			initGoogleSubscriptionUrlsFromJsonHalLinks();
			initAmazonSubscriptionUrlsFromJsonHalLinks();
		}
	}

	private void initGoogleSubscriptionUrlsFromJsonHalLinks() throws LinkNotInJsonException
	{
		List<GoogleSubscription> subs = mEmbedded.mGoogleSubscriptions;
		// A present _embedded block may still lack this list, hence the separate null check.
		if (subs != null)
		{
			for (GoogleSubscription current : subs)
			{
				current.initUrlsFromJsonHalLinks();
			}
		}
	}

	private void initAmazonSubscriptionUrlsFromJsonHalLinks() throws LinkNotInJsonException
	{
		List<AmazonSubscription> subs = mEmbedded.mAmazonSubscriptions;
		if (subs != null)
		{
			for (AmazonSubscription current : subs)
			{
				current.initUrlsFromJsonHalLinks();
			}
		}
	}

	/**
	 * The only way to give a locally built User a links block, since the constructor leaves it
	 * null.
	 */
	public void setLinks(UserLinks mLinks)
	{
		this.mLinks = mLinks;
	}
}
