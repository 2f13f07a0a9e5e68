/*
 * Stand-in for androidx.appcompat's AppCompatActivity (androidx is served by no registry here).
 * The app's screens use it as a plain Activity with the platform's own action bar.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
