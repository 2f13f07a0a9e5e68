/*
 * Stand-in for Login with Amazon's RequestContext (a sign-in service: not rebuilt): it holds the
 * listener that authorization results are delivered to.
 */
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

public class RequestContext {
    private AuthorizeListener listener;

    private RequestContext() {
    }

    public static RequestContext create(Context context) {
        return new RequestContext();
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    public AuthorizeListener getListener() {
        return listener;
    }

    // Authorizations here answer at once, so none is left to deliver when the activity resumes.
    public void onResume() {
    }
}
