/*
 * Stand-in for Login with Amazon's Listener (a sign-in service: not rebuilt).
 */
package com.amazon.identity.auth.device.api;

public interface Listener<T, E> {
    void onSuccess(T result);

    void onError(E error);
}
