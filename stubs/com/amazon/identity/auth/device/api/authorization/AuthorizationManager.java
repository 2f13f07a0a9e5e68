/*
 * Stand-in for Login with Amazon's AuthorizationManager (a sign-in service: not rebuilt). An
 * authorization answers the listener registered on the request's context: a success when the
 * device has an account (see User.setDeviceAccount), else an error. Sign-out answers on a thread
 * of its own, as the service does: a success when the device has an account, else an error.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public class AuthorizationManager {

    private AuthorizationManager() {
    }

    /**
     * Answers at once on the caller's thread with no sign-in screen and ignores the scopes, where
     * the real call shows a sign-in flow and answers later.
     */
    public static void authorize(AuthorizeRequest request) {
        AuthorizeListener listener = request.context.getListener();
        if (listener == null) {
            return;
        }
        if (User.deviceAccount() == null) {
            listener.onError(new AuthError("No Amazon account on this device"));
        } else {
            listener.onSuccess(new AuthorizeResult());
        }
    }

    public static void signOut(Context context, final Listener<Void, AuthError> listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (User.deviceAccount() == null) {
                    listener.onError(new AuthError("No Amazon account on this device"));
                } else {
                    listener.onSuccess(null);
                }
            }
        }, "sign-out").start();
    }
}
