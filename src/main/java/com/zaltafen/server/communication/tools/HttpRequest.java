/*
 * Lets any http method string, not only the standard ones, carry a request entity, by returning
 * the stored method name from getMethod.
 */
package com.zaltafen.server.communication.tools;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * An http request of any method that carries an entity.
 */
public class HttpRequest extends HttpEntityEnclosingRequestBase {

    private final String mMethod;

    public HttpRequest(String url, String method) {
        mMethod = method;
        // URI.create throws IllegalArgumentException for an unparsable url, so a bad url fails in
        // the constructor.
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return mMethod;
    }
}
