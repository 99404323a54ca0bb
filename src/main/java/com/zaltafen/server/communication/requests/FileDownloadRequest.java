/*
 * Sends a GET through AbsRequest's get helper and returns the raw response only when the status is
 * 200, leaving the caller to read and close its entity. It overrides the header hook so that only
 * the Authorization header is added, with the token read from ServerHelper when the request is
 * built.
 */
package com.zaltafen.server.communication.requests;

import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.HttpRequest;
import com.zaltafen.server.communication.tools.StatusCode;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * A GET of a binary file; the caller streams the response's entity to disk. It sends no ETag and
 * no json headers, so the server always answers with the whole file.
 */
public class FileDownloadRequest extends AbsRequest<Void, HttpResponse> {

    private final String mUrl;

    public FileDownloadRequest(String url) {
        mUrl = url;
    }

    /**
     * @throws IOException for any answer but 200, since only that one carries the file
     */
    @Override
    public HttpResponse sendRequest(Void... args) throws Exception {
        HttpResponse response = getHttpGetResponse();
        // mStatusCode is filled in by getHttpGetResponse. Even other 2xx answers such as 206, or a
        // 304, throw, with a message like "404 - " followed by the url.
        if (mStatusCode != StatusCode.STATUS_CODE_200) {
            throw new IOException(mStatusCode + " - " + mUrl);
        }
        return response;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    protected void addDefaultRequestHeaders(String url, HttpRequest httpRequest) {
        // Replaces the default headers completely, so the token is the only header this request
        // adds itself.
        httpRequest.setHeader("Authorization", "Token " + ServerHelper.getAuthToken());
    }
}
