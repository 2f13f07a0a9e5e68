/*
 * Sends account link requests to a fixed server and queries a device's app list, all through
 * Volley. refreshLink, link and unlink POST form parameters with a mode value and report a boolean
 * back to App or MainAct; queryApps GETs port 8060 of a given IP and passes the raw body on. Every
 * method stores its LinkRequest in the shared request field, and the response listeners read that
 * field to see whether a NetworkResponse was captured. All calls reuse one lazily built static
 * queue.
 */
package com.zallezo.clixa.server;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import com.zallezo.clixa.App;
import com.zallezo.clixa.acts.MainAct;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

public class LinkClient {

    /**
     * Callback for queryApps; receives the response body, or null on any failure.
     */
    public interface AppsListener {

        void onResult(String result);
    }

    private static String serverUrl = "https://linkservice.example/appLink";
    private static RequestQueue queue;
    private LinkRequest request;

    // One queue for every call, so each call doesn't start dispatcher threads of its own.
    private static synchronized RequestQueue queue(Context context) {
        // Synchronized, so two first calls on different threads cannot build two queues; the
        // application context keeps the static queue from holding on to the caller.
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }

    /**
     * Asks the server to refresh the link, with forced sent as Y or N. The result arrives through
     * app.clearAccount: true only when the body is exactly OK, and false on a Volley error, on a
     * missing response or on an exception while building the request.
     */
    public void refreshLink(final App app, String idToken, boolean forced) {
        try {
            Map params = new HashMap();
            params.put("mode", "REFRESH");
            params.put("idToken", idToken);
            params.put("forced", forced ? "Y" : "N");
            params.put("fireToken", FirebaseInstanceId.getInstance().getToken());
            request = new LinkRequest(Request.Method.POST, serverUrl, params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            // Without a captured NetworkResponse the call is treated as failed,
                            // whatever the body.
                            if (request.getResponse() == null) {
                                app.clearAccount(false);
                            } else {
                                app.clearAccount("OK".equals(result));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    app.clearAccount(false);
                }
            });
            queue(app).add(request);
        } catch (Exception e) {
            app.clearAccount(false);
        }
    }

    /**
     * Same flow as refreshLink, with mode LINK and no forced flag; the outcome goes to
     * mainAct.onSignInResult.
     */
    public void link(final MainAct mainAct, String idToken) {
        try {
            Map params = new HashMap();
            params.put("mode", "LINK");
            params.put("idToken", idToken);
            params.put("fireToken", FirebaseInstanceId.getInstance().getToken());
            request = new LinkRequest(Request.Method.POST, serverUrl, params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            if (request.getResponse() == null) {
                                mainAct.onSignInResult(false);
                            } else {
                                mainAct.onSignInResult("OK".equals(result));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mainAct.onSignInResult(false);
                }
            });
            queue(mainAct).add(request);
        } catch (Exception e) {
            mainAct.onSignInResult(false);
        }
    }

    /**
     * listener must also be a Context, since it is cast for the queue; if it is not, the
     * ClassCastException is caught and onResult(null) is called. A 204 reply reaches the listener
     * as an empty string, not null.
     */
    public void queryApps(final AppsListener listener, String ip) {
        try {
            // A plain HTTP GET with no parameters, so LinkRequest's params stay null.
            String url = "http://" + ip + ":8060/query/apps";
            request = new LinkRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            if (request.getResponse() == null) {
                                listener.onResult(null);
                            } else {
                                listener.onResult(result);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onResult(null);
                }
            });
            queue((Context) listener).add(request);
        } catch (Exception e) {
            listener.onResult(null);
        }
    }

    /**
     * Like link, but with mode UNLINK and no Firebase token; reports to mainAct.onSignOutResult.
     */
    public void unlink(final MainAct mainAct, String idToken) {
        try {
            Map params = new HashMap();
            params.put("mode", "UNLINK");
            params.put("idToken", idToken);
            request = new LinkRequest(Request.Method.POST, serverUrl, params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            if (request.getResponse() == null) {
                                mainAct.onSignOutResult(false);
                            } else {
                                mainAct.onSignOutResult("OK".equals(result));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mainAct.onSignOutResult(false);
                }
            });
            queue(mainAct).add(request);
        } catch (Exception e) {
            mainAct.onSignOutResult(false);
        }
    }
}
