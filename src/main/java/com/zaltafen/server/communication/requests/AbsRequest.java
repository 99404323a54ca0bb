package com.zaltafen.server.communication.requests;

import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.StatusCodeException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.HeaderEntry;
import com.zaltafen.server.communication.tools.HttpRequest;
import com.zaltafen.server.communication.tools.StatusCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Describes a simple way to construct an http request
 * 
 * @param <L> The argument(s) type
 * @param <T> The return type
 */
public abstract class AbsRequest<L, T> {

    /** Server connection timeout in milliseconds */
    private static final int CONNECTION_TIMEOUT = 15 * 1000;

    /**
     * Holds the status code of the last response passed to checkErrorCodes. Each call overwrites
     * it, so it reflects only the most recent request made through this instance.
     */
    public int mStatusCode;

    /**
     * Add the necessary headers to the http request and fire it up
     * 
     * @param args The required arguments to send the request
     * @return Any resulting object based on whatever
     * @throws Exception Depending on the sub class
     */
    public abstract T sendRequest(L... args) throws Exception;

    /**
     * Retrieve the http url associated with this specific request
     * 
     * @return The url as a string
     */
    public abstract String getUrl();

    /**
     * Retrieves the BufferedReader of the http response for parsing
     * 
     * @param response The http response to read data from
     * @return The over-the-wire buffered reader
     * @throws IOException if something goes wrong reading from the stream
     */
    public BufferedReader getResponseReader(HttpResponse response) throws IOException {
        // The reader wraps the entity's own content stream, so it can be read through only once
        // per response.
        BufferedReader reader;
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            InputStream inputStream = entity.getContent();
            // Uses a 1024-character buffer and the platform default charset.
            reader = new BufferedReader(new InputStreamReader(inputStream), 1024);
        } else {
            // Without an entity the reader is over an empty string, so callers can read to the end
            // without a null check.
            reader = new BufferedReader(new StringReader(""));
        }

        return reader;
    }

    /**
     * Builds a default http entity with a given vararg.<br>
     * The convention is to pass any of the vararg's member with the intent to create an http entity object.
     * <p>
     * Override this method as preferred in order to pass different arguments
     * 
     * @throws UnsupportedEncodingException if the entity content cannot be encoded
     */
    protected HttpEntity createHttpEntity(String[] params) throws UnsupportedEncodingException {
        // Only the first element becomes the body and any further elements are ignored. An empty
        // array gives an empty body.
        return params.length == 0 ? new StringEntity("") : new StringEntity(params[0]);
    }

    /**
     * Configures the http request to be sent using post type and the specified headers and parser
     * 
     * @param entity The entity object
     * @param headers The http headers to add to the post request
     * @throws IOException if the request fails
     * @throws StatusCodeException if the response carries an error status code
     * @throws InstantiationException if the ETagCache class was not instantiated before call
     */
    public HttpResponse getHttpPostResponse(HttpEntity entity, HeaderEntry... headers) throws IOException,
            StatusCodeException, InstantiationException {
        return getHttpResponse("POST", entity, headers);
    }

    /**
     * Configures the http request to be sent using get type and the specified headers
     * 
     * @param headers The http headers to add to the get request
     * @throws IOException if the request fails
     * @throws StatusCodeException if the response carries an error status code
     * @throws InstantiationException if the ETagCache class was not instantiated before call
     */
    public HttpResponse getHttpGetResponse(HeaderEntry... headers) throws IOException, StatusCodeException,
            InstantiationException {
        // A GET still gets an empty entity, because getHttpResponse always sets one on the
        // request.
        return getHttpResponse("GET", createEmptyHttpEntity(), headers);
    }

    /**
     * Configures the http request to be sent using get type and the specified headers
     * 
     * @param entity The entity object
     * @param headers The http headers to add to the get request
     * @throws IOException if the request fails
     * @throws StatusCodeException if the response carries an error status code
     */
    public HttpResponse getHttpGetResponse(HttpEntity entity, HeaderEntry... headers) throws IOException,
            StatusCodeException, InstantiationException {
        return getHttpResponse("GET", entity, headers);
    }

    /**
     * Configures the http request to be sent using patch type and the specified headers
     * 
     * @param entity The entity object
     * @param headers The http headers to add to the patch request
     * @throws IOException if the request fails
     * @throws StatusCodeException if the response carries an error status code
     * @throws InstantiationException if the ETagCache class was not instantiated before call
     */
    public HttpResponse getHttpPatchResponse(HttpEntity entity, HeaderEntry... headers) throws IOException,
            StatusCodeException, InstantiationException {
        return getHttpResponse("PATCH", entity, headers);
    }

    /**
     * Configures the http request to be sent using delete type and the specified headers
     * 
     * @param entity The entity object
     * @param headers The http headers to add to the delete request
     * @throws IOException if the request fails
     * @throws StatusCodeException if the response carries an error status code
     * @throws InstantiationException if the ETagCache class was not instantiated before call
     */
    public HttpResponse getHttpDeleteResponse(HttpEntity entity, HeaderEntry... headers) throws IOException,
            StatusCodeException, InstantiationException {
        return getHttpResponse("DELETE", entity, headers);
    }

    /**
     * Creates an empty http entity
     */
    protected HttpEntity createEmptyHttpEntity() throws UnsupportedEncodingException {
        return new StringEntity("");
    }

    /**
     * Is receiving the method name and invokes the desired method
     * 
     * @param method The http method type
     * @param entity The http entity
     * @param headers The headers to add to the request
     * @return The expected http response
     * @throws IOException
     * @throws StatusCodeException
     * @throws InstantiationException if the ETagCache class was not instantiated before call
     */
    private HttpResponse getHttpResponse(String method, HttpEntity entity, HeaderEntry... headers) throws IOException,
            StatusCodeException, InstantiationException {

        // A new client is built for every call, so no connections or cookies carry over between
        // requests.
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response;
        HttpRequest httpRequest = getHttpRequest(method, headers);

        // The parameters must be set before execute so that the user agent and timeouts apply to
        // this request.
        setHttpClientParams(httpclient.getParams());
        httpRequest.setEntity(entity);
        response = httpclient.execute(httpRequest);
        // The ETag is saved before the status is checked, so it is stored even when
        // checkErrorCodes then throws.
        saveETag(response);
        // Only the codes listed in checkErrorCodes throw. Any other code, such as 304, returns the
        // response to the caller.
        checkErrorCodes(response);
        return response;
    }

    /**
     * Sets the essential configuration for any http request
     */
    private void setHttpClientParams(HttpParams httpParameters) {
        httpParameters.setParameter(CoreProtocolPNames.USER_AGENT, ServerHelper.getUserAgent());
        // The read and connect timeouts are both 15 * 1000 = 15000 ms.
        HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
    }

    /**
     * Gets the templatized http request used to perform the call.
     * 
     * @param method Http method type
     * @param headers and array of custom headers
     */
    private HttpRequest getHttpRequest(String method, HeaderEntry[] headers) throws InstantiationException {
        // The url is read once here so that the same value builds the request and keys the
        // If-None-Match lookup.
        String url = getUrl();
        HttpRequest httpRequest = new HttpRequest(url, method);
        for (HeaderEntry header : headers) {
            httpRequest.setHeader(header.mKey, header.mValue);
        }
        // Default headers are added after the caller's headers.
        addDefaultRequestHeaders(url, httpRequest);
        return httpRequest;
    }

    /**
     * Adds the default headers used across all requests
     * 
     */
    protected void addDefaultRequestHeaders(String url, HttpRequest httpRequest) throws InstantiationException {
        // set entity tag
        httpRequest.setHeader("If-None-Match", ETagCache.getETag(url));
        // set content type
        httpRequest.setHeader("Content-Type", "application/json");
        // set accept header
        httpRequest.setHeader("Accept", "application/json");
        // set authorization header
        httpRequest.setHeader("Authorization", "Token " + ServerHelper.getAuthToken());
    }

    /**
     * Validates the response against valid status codes and throws exception if otherwise
     * 
     * @throws StatusCodeException if the response contains status code described below
     * @throws IOException
     */
    public void checkErrorCodes(HttpResponse response) throws StatusCodeException, IOException {
        // This is set before the switch, so mStatusCode is updated even when an exception follows.
        mStatusCode = response.getStatusLine().getStatusCode();
        String statusCodeAndReason = mStatusCode + " - " + response.getStatusLine().getReasonPhrase();
        DebugLogger.d(statusCodeAndReason);

        // Only these six codes raise an exception. Every other code falls through and the method
        // returns normally.
        switch (mStatusCode) {
            case StatusCode.STATUS_CODE_400:
            case StatusCode.STATUS_CODE_401:
            case StatusCode.STATUS_CODE_404:
            case StatusCode.STATUS_CODE_422:
            case StatusCode.STATUS_CODE_406:
            case StatusCode.STATUS_CODE_500:
                // Building the exception reads the response body into it, which consumes the
                // entity stream.
                throw new StatusCodeException(statusCodeAndReason, getResponseAsString(response));
        }
    }

    /**
     * Extracts the response as a string from the http response
     * 
     * @param response - must not be null
     * @return Json formated response as string
     * @throws IOException
     */
    public String getResponseAsString(HttpResponse response) throws IOException {
        InputStream inputStream;
        StringBuilder stringbuilder = new StringBuilder();

        HttpEntity entity = response.getEntity();
        if (entity != null) {
            inputStream = entity.getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 1024);
            String line;
            // Lines are appended without their line breaks, so a body of "a\nb" becomes "ab".
            while ((line = bufferedReader.readLine()) != null) {
                stringbuilder.append(line);
            }
        }

        // A response with no entity yields "".
        return stringbuilder.toString();
    }

    /**
     * Saves the ETag if it exist on response
     * 
     * @param response The http response
     * @throws InstantiationException if the ETagCache class was not instantiated before call
     */
    private void saveETag(HttpResponse response) throws InstantiationException {
        // Saves under the url from getUrl, the same key addDefaultRequestHeaders reads when it
        // sets If-None-Match.
        String url = getUrl();
        Header[] allHeaders = response.getAllHeaders();
        for (Header header : allHeaders) {
            // The name match is case-sensitive. If several ETag headers arrive, each overwrites
            // the last, so the final one is kept.
            if (header.getName().equals("ETag")) {
                // Saving ETag for future calls
                ETagCache.saveETag(url, header.getValue());
            }
        }
    }
}
