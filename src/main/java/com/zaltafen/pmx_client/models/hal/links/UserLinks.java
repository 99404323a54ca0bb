/*
 * Holds the HAL "_links" block of a user response as Gson fills it, one JsonHalLink per relation
 * key named in @SerializedName. Each getter returns that link's URL or throws
 * LinkNotInJsonException when the key was absent from the JSON, so callers must handle the
 * exception rather than a null link. Each setter builds the link locally with only a URL, which
 * lets code construct links without a server response.
 */
package com.zaltafen.pmx_client.models.hal.links;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;

public class UserLinks
{
	@SerializedName("google_subscriptions")
	private JsonHalLink mGoogleSubscriptionsLink;

	@SerializedName("google_purchases")
	private JsonHalLink mGooglePurchasesLink;

	@SerializedName("amazon_subscriptions")
	private JsonHalLink mAmazonSubscriptionsLink;

	@SerializedName("amazon_purchases")
	private JsonHalLink mAmazonPurchasesLink;

	/**
	 * Read from the "google_restorations" key but reported as "restore" in the exception from
	 * getRestoreUrl.
	 */
	@SerializedName("google_restorations")
	private JsonHalLink mRestoreLink;

	@SerializedName("login")
	private JsonHalLink mLoginLink;

	@SerializedName("logout")
	private JsonHalLink mLogoutLink;

	@SerializedName("registration")
	private JsonHalLink mRegisterLink;

	/**
	 * Only deserialisation can fill this link, since no setter in this class assigns it.
	 */
	@SerializedName("push_tokens")
	private JsonHalLink mGCMRegisterIdLink;


	/**
	 * The exception carries the label "google_subscription"; a link that is present is not checked
	 * further, so whatever getUrl returns is passed through.
	 */
	public String getGoogleSubscriptionUrl() throws LinkNotInJsonException
	{
		if (mGoogleSubscriptionsLink == null)
		{
			throw new LinkNotInJsonException("google_subscription");
		}
		return mGoogleSubscriptionsLink.getUrl();
	}

	public String getGooglePurchasesUrl() throws LinkNotInJsonException
	{
		if (mGooglePurchasesLink == null)
		{
			throw new LinkNotInJsonException("google_purchase");
		}
		return mGooglePurchasesLink.getUrl();
	}

	public String getAmazonSubscriptionUrl() throws LinkNotInJsonException
	{
		if (mAmazonSubscriptionsLink == null)
		{
			throw new LinkNotInJsonException("amazon_subscription");
		}
		return mAmazonSubscriptionsLink.getUrl();
	}

	public String getAmazonPurchasesUrl() throws LinkNotInJsonException
	{
		if (mAmazonPurchasesLink == null)
		{
			throw new LinkNotInJsonException("amazon_purchase");
		}
		return mAmazonPurchasesLink.getUrl();
	}

	public String getRestoreUrl() throws LinkNotInJsonException
	{
		if (mRestoreLink == null)
		{
			throw new LinkNotInJsonException("restore");
		}
		return mRestoreLink.getUrl();
	}

	public String getLoginUrl() throws LinkNotInJsonException
	{
		if (mLoginLink == null)
		{
			throw new LinkNotInJsonException("login");
		}
		return mLoginLink.getUrl();
	}

	public String getLogoutUrl() throws LinkNotInJsonException
	{
		if (mLogoutLink == null)
		{
			throw new LinkNotInJsonException("logout");
		}
		return mLogoutLink.getUrl();
	}

	public String getRegisterUrl() throws LinkNotInJsonException
	{
		if (mRegisterLink == null)
		{
			throw new LinkNotInJsonException("register");
		}
		return mRegisterLink.getUrl();
	}

	/**
	 * Replaces the link object instead of updating it, so any JsonHalLink reference taken earlier
	 * keeps the old URL.
	 */
	public void setGoogleSubscriptionUrl(String url)
	{
		mGoogleSubscriptionsLink = new JsonHalLink();
		mGoogleSubscriptionsLink.setUrl(url);
	}

	public void setGooglePurchasesUrl(String url)
	{
		mGooglePurchasesLink = new JsonHalLink();
		mGooglePurchasesLink.setUrl(url);
	}

	public void setAmazonSubscriptionUrl(String url)
	{
		mAmazonSubscriptionsLink = new JsonHalLink();
		mAmazonSubscriptionsLink.setUrl(url);
	}

	public void setAmazonPurchasesUrl(String url)
	{
		mAmazonPurchasesLink = new JsonHalLink();
		mAmazonPurchasesLink.setUrl(url);
	}

	public void setRestoreUrl(String url)
	{
		mRestoreLink = new JsonHalLink();
		mRestoreLink.setUrl(url);
	}

	public void setLoginUrl(String url)
	{
		mLoginLink = new JsonHalLink();
		mLoginLink.setUrl(url);
	}

	/**
	 * Sets the link that getLogoutUrl reads.
	 */
	public void setLogutUrl(String url)
	{
		mLogoutLink = new JsonHalLink();
		mLogoutLink.setUrl(url);
	}

	public void setRegisterUrl(String url)
	{
		mRegisterLink = new JsonHalLink();
		mRegisterLink.setUrl(url);
	}


	/**
	 * Backs User.getGCMRegisterIdUrl, which checks the whole _links block first; this method
	 * checks only the push_tokens entry.
	 */
	public String getGCMRegisterIdUrl() throws LinkNotInJsonException
	{
		if (mGCMRegisterIdLink == null)
		{
			throw new LinkNotInJsonException("push_tokens");
		}
		return mGCMRegisterIdLink.getUrl();
	}

}
