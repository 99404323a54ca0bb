package com.zaltafen.pmx_client.utils;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.ServerError;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionDownloadResponse;
import com.zaltafen.pmx_client.models.inappbilling.GoogleReceipt;
import com.zaltafen.pmx_client.models.inappbilling.RestoreReceipt;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.search.SearchPhrase;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.models.user.User;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * The GsonHelper class provides json parser.
 *
 */
public class GsonHelper {

    /**
     * Every method builds a fresh Gson with default settings: no custom adapters, and JSON keys
     * map straight onto field names. A toJson/fromJson pair, such as the cover pair, round-trips
     * only while both sides keep these defaults.
     */
    private static final String LOG_TAG = GsonHelper.class.getSimpleName();
    public static final String USER = "user";

    /**
     * Parse and return a Profile object.
     * 
     * @param reader reader representing a profile
     * @return Profile object containing the parsed information
     */
    public static Profile parseProfileFromReader(BufferedReader reader) throws Exception {
        Gson gson = new Gson();
        // Gson returns null for an empty document, so callers get null rather than an exception on
        // an empty body.
        Profile profile = gson.fromJson(reader, Profile.class);
        return profile;
    }
    
    /**
     * Parse and return a user object.
     * 
     * @param reader reader representing a user
     * @return User object containing the parsed information
     * @throws JsonSyntaxException 
     * @throws LinkNotInJsonException 
     * @throws JSONException 
     */
    public static User parseUserFromReader(BufferedReader reader) throws JSONException, LinkNotInJsonException, JsonSyntaxException  {
    	Gson gson = new Gson();
    	User user = gson.fromJson(reader, User.class);
    	// Gson returns null for an empty document, which makes this call throw
    	// NullPointerException instead of one of the declared exceptions. Links must be read after
    	// parsing, because they come from the parsed HAL data.
    	user.initSubscriptionUrlsFromJsonHalLinks();    	    	
    	return user;
    }    
    
    /**
     * Parse and return a user object from json string.
     * 
     * @param jsonString string Containing the user json
     * @return User object containing the parsed information
     * @throws LinkNotInJsonException 
     */
    public static User parseUserFromJson(String jsonString) throws LinkNotInJsonException {
    	Gson gson = new Gson();
    	// A malformed string throws the unchecked JsonSyntaxException, which is not declared here.
    	User user = gson.fromJson(jsonString, User.class);
    	user.initSubscriptionUrlsFromJsonHalLinks();
    	return user;
    }    
   

    /**
     * Parse and return an edition object.
     * 
     * @param reader reader representing an edition
     * @return Edition object containing the parsed information
     */
    public static Edition parseEditionFromReader(BufferedReader reader) throws Exception {
    	Gson gson = new Gson();
    	return gson.fromJson(reader, Edition.class);    	    	    	
    }
    
    public static Edition parseEditionFromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Edition.class);          
    }    
    
    
    public static String parseCoverToJson(Cover cover) {
        Gson gson = new Gson();
        return gson.toJson(cover);
    }
    
    public static Cover parseCoverFromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Cover.class);
    }

    public static String parseSearchResultToJson(SearchResult result) {
        Gson gson = new Gson();
        return gson.toJson(result);
    }
    
    public static SearchResult parseSearchResultFromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, SearchResult.class);
    }

	/**
	 * Unlike parseUserFromReader, this does not call initSubscriptionUrlsFromJsonHalLinks, so
	 * subscription URLs stay uninitialised.
	 */
	public static User parseUserFromAccountReader(BufferedReader reader) throws Exception {
		Gson gson = new Gson();
    	return gson.fromJson(reader, User.class);    	
	}

	public static CoversContainer parseCoversContainerFromReader(BufferedReader reader) throws Exception {
		Gson gson = new Gson();
		return gson.fromJson(reader, CoversContainer.class);
	}

    public static String parseEditionDownloadUrlFromReader(BufferedReader reader) throws Exception {
        Gson gson = new Gson();
        EditionDownloadResponse response = gson.fromJson(reader, EditionDownloadResponse.class);
        // An empty body parses to null, and the next call then throws NullPointerException.
        return response.getEditionJsonUrl();
    }

    /**
     * Serialized by reflection over the response's fields, so the JSON shape follows that library
     * class.
     */
    public static String parseAmazonPurchaseResponseToJson(PurchaseResponse response) {
        Gson gson = new Gson();
        return gson.toJson(response);
    }

    public static String parsePurchaseReceiptsToJson(ArrayList<GoogleReceipt> receipts) {
        Gson gson = new Gson();
        // Receipts are wrapped in RestoreReceipt, so the output is an object holding the list, not
        // a bare JSON array.
        RestoreReceipt receiptContainer = new RestoreReceipt(receipts);
        return gson.toJson(receiptContainer);
    }
    
    public static GoogleReceipt parseGoogleReceiptFromJson(String json) {
    	Gson gson = new Gson();
        return gson.fromJson(json, GoogleReceipt.class);
    }
	
	/**
     * Create a ServerError object from json-string
     * @param json string contain the json
     * @return ServerError object from the server
     */
    public static ServerError parseServerErrorFromJson(String json) {
    	Gson gson = new Gson();
        return gson.fromJson(json, ServerError.class);
    }

    public static String parseSearchPhraseToJson(String searchPhrase) {
        Gson gson = new Gson();
        // The phrase is wrapped in SearchPhrase, so the output is a JSON object rather than a bare
        // JSON string.
        SearchPhrase search = new SearchPhrase(searchPhrase);
        return gson.toJson(search);        
    }
}
