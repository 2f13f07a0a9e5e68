/*
 * Stand-in for Firebase's FirebaseInstanceId (push delivery: not rebuilt): the push token is an
 * id made once, on first use, and kept for the life of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            // Made afresh in each process, where the real token persists across restarts.
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
