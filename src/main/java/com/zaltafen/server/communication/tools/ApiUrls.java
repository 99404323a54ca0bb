package com.zaltafen.server.communication.tools;

/**
 * Public class used to fill the urls received at instantiation of the sdk
 */
public class ApiUrls {

    /**
     * Google play purchases url
     */
    public String mGooglePurchasesUrl;

    /**
     * Amazon purchases url
     */
    public String mAmazonPurchasesUrl;

    /**
     * Register new user url
     */
    public String mRegisterUrl;

    /**
     * Log in existing user url
     */
    public String mLoginUrl;

    /**
     * Get list of purchases url
     */
    public String mRestoreUrl;

    /**
     * Search library url
     */
    public String mSearchUrl;

    /**
     * Log out current user url
     */
    public String mLogoutUrl;

    /**
     * Get back application Conditions url
     */
    public String mConditionsUrl;

    /**
     * Get back application Terms url
     */
    public String mTermsUrl;

    /**
     * Resource that returns the subscription id given a google play receipt code
     */
    public String mGoogleSubscriptionsUrl;

    /**
     * Resource that returns the subscription id given a amazon receipt code
     */
    public String mAmazonSubscriptionsUrl;

    /**
     * The url to retrieve the profile image
     */
    public String mProfileIconUrl;

    /**
     * Url for GCM id
     */
    public String mGCMRegisterIdUrl;

    /**
     * Like the other fields, this stays null until set from outside, and nothing in this class
     * sets or checks it.
     */
    public String mVouchersUrl;
}
