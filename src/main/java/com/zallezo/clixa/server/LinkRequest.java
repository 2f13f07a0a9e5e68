/*
 * StringRequest that records the raw NetworkResponse it parsed, sends an optional parameter map as
 * a form-encoded body, and turns a 204 reply into an empty-string success. LinkClient's listeners
 * check getResponse to decide whether a reply was captured.
 */
package com.zallezo.clixa.server;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class LinkRequest extends StringRequest {

    private NetworkResponse response;
    private Map params;

    /**
     * Leaves params null, so getParams returns null and Volley sends no body; used for GET.
     */
    public LinkRequest(int method, String url, Response.Listener<String> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public LinkRequest(int method, String url, Map params, Response.Listener<String> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.params = params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Runs on a Volley worker thread before the listener is called on delivery, so listeners
        // see the stored response.
        this.response = response;
        // a 204 response has no body to parse
        return response.statusCode == 204
                ? Response.success("", HttpHeaderParser.parseCacheHeaders(response))
                : super.parseNetworkResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    public NetworkResponse getResponse() {
        return response;
    }
}
