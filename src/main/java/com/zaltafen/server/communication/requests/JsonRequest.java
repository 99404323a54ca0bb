/*
 * Sends one request whose http method is chosen from a string when sendRequest runs. POST, PATCH
 * and DELETE build an entity from the optional json argument through AbsRequest, while any other
 * method goes out as a GET without a body.
 */
package com.zaltafen.server.communication.requests;

import org.apache.http.HttpResponse;

/**
 * A request of the given http method to a url, with an optional json body as its first argument.
 */
public class JsonRequest extends AbsRequest<String, HttpResponse> {

    private final String mMethod;

    private final String mUrl;

    public JsonRequest(String method, String url) {
        mMethod = method;
        mUrl = url;
    }

    @Override
    public HttpResponse sendRequest(String... args) throws Exception {
        // The match is exact and case-sensitive, so "post" or "PUT" fall through to the default
        // branch.
        switch (mMethod) {
            case "POST":
                // args may be empty when ServerHelper has no json, and createHttpEntity receives
                // it as it is.
                return getHttpPostResponse(createHttpEntity(args));
            case "PATCH":
                return getHttpPatchResponse(createHttpEntity(args));
            case "DELETE":
                return getHttpDeleteResponse(createHttpEntity(args));
            default:
                return getHttpGetResponse();
        }
    }

    @Override
    public String getUrl() {
        return mUrl;
    }
}
