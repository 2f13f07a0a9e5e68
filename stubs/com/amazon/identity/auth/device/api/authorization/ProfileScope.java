/*
 * Stand-in for Login with Amazon's ProfileScope (a sign-in service: not rebuilt).
 */
package com.amazon.identity.auth.device.api.authorization;

public class ProfileScope {

    private ProfileScope() {
    }

    public static ProfileScope profile() {
        return new ProfileScope();
    }
}
