/*
 * Stand-in for Login with Amazon's User (a sign-in service: not rebuilt). There is no Amazon
 * here: the device has no account until a test's own call to setDeviceAccount gives it one.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public class User {
    private static User deviceAccount;

    private final String email;
    private final String userId;

    private User(String email, String userId) {
        this.email = email;
        this.userId = userId;
    }

    /** Gives the device an account, or takes it away with a null email. */
    public static synchronized void setDeviceAccount(String email, String userId) {
        deviceAccount = email == null ? null : new User(email, userId);
    }

    static synchronized User deviceAccount() {
        return deviceAccount;
    }

    /**
     * Answers at once on the caller's thread from the account set here, where the real fetch asks
     * the service and answers later.
     */
    public static void fetch(Context context, Listener<User, AuthError> listener) {
        User account = deviceAccount();
        if (account == null) {
            listener.onError(new AuthError("No Amazon account on this device"));
        } else {
            listener.onSuccess(account);
        }
    }

    public String getUserEmail() {
        return email;
    }

    public String getUserId() {
        return userId;
    }
}
