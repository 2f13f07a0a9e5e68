/*
 * Stand-in for Login with Amazon's AuthorizeRequest (a sign-in service: not rebuilt).
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers a request context and the profile scopes added through Builder, and build() hands the
 * builder's own scope list to the request.
 */
public class AuthorizeRequest {
    final RequestContext context;
    final List<ProfileScope> scopes;

    private AuthorizeRequest(RequestContext context, List<ProfileScope> scopes) {
        this.context = context;
        this.scopes = scopes;
    }

    public static class Builder {
        private final RequestContext context;
        private final List<ProfileScope> scopes = new ArrayList<>();

        public Builder(RequestContext context) {
            this.context = context;
        }

        public Builder addScope(ProfileScope scope) {
            scopes.add(scope);
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(context, scopes);
        }
    }
}
