/*
 * Stand-in for androidx.appcompat's AppCompatDelegate (androidx is served by no registry here).
 * It puts content straight into the activity's Window, so an activity that routes its own
 * setContentView, menu and title calls here does not loop back into itself.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class AppCompatDelegate {
    private final Activity activity;

    private AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    public static AppCompatDelegate create(Activity activity, Object callback) {
        // The callback is ignored here, unlike the library's delegate, which keeps it to report
        // action-mode events.
        return new AppCompatDelegate(activity);
    }

    public void setContentView(int layoutResId) {
        activity.getWindow().setContentView(layoutResId);
    }

    public void setContentView(View view) {
        activity.getWindow().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    public MenuInflater getMenuInflater() {
        return new MenuInflater(activity);
    }

    public void invalidateOptionsMenu() {
        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    public void setTitle(CharSequence title) {
        // Without a platform action bar the title is dropped in this stub; the library delegate
        // keeps it for its own action bar.
        if (activity.getActionBar() != null) {
            activity.getActionBar().setTitle(title);
        }
    }

    // The platform window keeps no state of the delegate's own across these lifecycle calls.
    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onPostResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
