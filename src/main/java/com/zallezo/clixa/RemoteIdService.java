/*
 * Sends an account update with its query flag set whenever the Firebase instance ID token
 * refreshes, through the App cached in onCreate.
 */
package com.zallezo.clixa;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class RemoteIdService extends FirebaseInstanceIdService {
  public App app;

  @Override
  public void onTokenRefresh() {
    app.sendAccountUpdate(true);
  }

  @Override public void onCreate() {
    super.onCreate();
    app = (App) getApplication();
  }
}
