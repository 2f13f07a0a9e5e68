/*
 * Exercises the remote screen under Robolectric: key buttons sending keypresses to the selected
 * Roku; the toasts for no selection, no answer or no Wi-Fi; the licence dialog; rescans on
 * connectivity change; the options menu; the ad and rating prompts driven by REMOTE_COUNT; and
 * screen-on, rotation and unsupported-device handling. Each test starts with the licence accepted,
 * so MainAct opens straight to the remote unless a test removes EULA. Sends finish later, so
 * results are polled with waitFor, and checks that nothing happened run after settle.
 */
package com.zallezo.clixa.acts;

import static com.zallezo.clixa.TestSupport.app;
import static com.zallezo.clixa.TestSupport.bedroom;
import static com.zallezo.clixa.TestSupport.latestDialog;
import static com.zallezo.clixa.TestSupport.living;
import static com.zallezo.clixa.TestSupport.prefs;
import static com.zallezo.clixa.TestSupport.pressButton;
import static com.zallezo.clixa.TestSupport.select;
import static com.zallezo.clixa.TestSupport.settle;
import static com.zallezo.clixa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zallezo.clixa.R;
import com.zallezo.clixa.TestSupport;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.ready();
        prefs().edit().putBoolean("EULA", true).commit();
    }

    /**
     * Finds the button by view tag anywhere in the window; the tag is also the key name, so
     * pressing "Home" sends keypress/Home.
     */
    private static void press(Activity main, String key) {
        main.getWindow().getDecorView().findViewWithTag(key).performClick();
    }

    /**
     * Sets the Wi-Fi state through the ConnectivityManager shadow; MainAct only reacts once a
     * connectivity broadcast follows.
     */
    private static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    @Test
    public void remoteButtonsSendKeysToSelectedRoku() throws Exception {
        select(living);
        // With MOBILE_HOTSPOT on, no no-Wi-Fi toast appears; the third test shows that the key is
        // sent either way.
        prefs().edit().putBoolean("MOBILE_HOTSPOT", true).commit();
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        press(main, "Home");
        press(main, "Up");
        assertTrue(waitFor(() -> living.received.size() == 2));
        assertEquals(Arrays.asList("keypress/Home", "keypress/Up"), living.received);
        assertTrue(bedroom.received.isEmpty());
    }

    @Test
    public void keyWithNoRokuUnreachableOrOfflineTellsUser() throws Exception {
        prefs().edit().putBoolean("MOBILE_HOTSPOT", true).commit();
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        // With no Roku selected the toast is already there when the press returns, and nothing is
        // sent; settle gives any stray send time to arrive before the empty check.
        press(main, "Home");
        assertEquals("select a Roku", ShadowToast.getTextOfLatestToast());
        settle(300);
        assertTrue(living.received.isEmpty());

        prefs().edit().putString("SEL_DEV_IP", "127.0.0.3").commit();
        press(main, "Home");
        assertTrue(waitFor(() -> "The Roku didn't answer (error 101)".equals(ShadowToast.getTextOfLatestToast())));

        select(living);
        prefs().edit().putBoolean("MOBILE_HOTSPOT", false).commit();
        ShadowToast.reset();
        // With the hotspot setting off and no Wi-Fi reported, the key still reaches Living Room,
        // but the no-Wi-Fi toast is shown too.
        press(main, "Back");
        assertTrue(waitFor(() -> living.received.size() == 1));
        assertEquals("No Wi-Fi: the Roku can't be reached", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licenceAcceptStoresItDeclineCloses() {
        // With EULA removed MainAct shows the licence dialog on start, and accepting stores true.
        prefs().edit().remove("EULA").commit();
        Robolectric.buildActivity(MainAct.class).setup();
        AlertDialog eula = latestDialog();
        assertEquals("Licence agreement", shadowOf(eula).getTitle().toString());
        pressButton(eula, AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("EULA", false));

        prefs().edit().remove("EULA").commit();
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        pressButton(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Reading with a default of true proves false was stored, not just the key removed;
        // declining also closes the activity.
        assertFalse(prefs().getBoolean("EULA", true));
        assertTrue(main.isFinishing());
    }

    @Test
    public void connectivityChangeScansFoundAndSavedDevices() throws Exception {
        TestSupport.saveByHand("Attic", "127.0.0.9");
        prefs().edit().putString("SSDP_HOST", "127.0.0.1").commit();
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        // The options menu is built by hand on a RoboMenu so the Devices item's title can be read
        // after each scan.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        setWifi(true);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> "3 Roku devices found".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("[Attic, Bedroom, Living Room]", app().devices.toString());
        // The Devices title carries the device count, so every scan must refresh it.
        assertEquals("Devices (3)", menu.getItem(0).getTitle().toString());

        setWifi(false);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // No toast marks this path, so the main looper is idled instead of polling; the list must
        // then be empty and the title read "Devices (0)".
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(app().devices.isEmpty());
        assertEquals("Devices (0)", menu.getItem(0).getTitle().toString());
    }

    @Test
    public void menuOpensScreensUpgradeAndExit() {
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        // Each pair is a menu item and the activity it must start; the true result of
        // clickMenuItem shows the item was handled.
        Object[][] screens = {{R.id.mnuDevices, DeviceAct.class}, {R.id.mnuChannels, ChannelAct.class},
                {R.id.mnuSettings, SettingsAct.class}, {R.id.mnuHelp, HelpAct.class}};
        for (Object[] screen : screens) {
            assertTrue(shadowOf(main).clickMenuItem((Integer) screen[0]));
            assertEquals(((Class<?>) screen[1]).getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(main).clickMenuItem(R.id.mnuUpgrade);
        assertEquals("A subscription removes the ads. Choose monthly or yearly.",
                shadowOf(latestDialog()).getMessage().toString());
        shadowOf(main).clickMenuItem(R.id.mnuExit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void adOnEleventhPressRatingOnTwentieth() throws Exception {
        select(living);
        // REMOTE_COUNT starts at 9, so the first press brings it to 10 with no ad and the second
        // to 11, which creates an interstitial.
        prefs().edit().putBoolean("MOBILE_HOTSPOT", true).putInt("REMOTE_COUNT", 9).commit();
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        press(main, "Home");
        assertNull(main.interstitialAd);
        press(main, "Home");
        assertNotNull(main.interstitialAd);
        assertTrue(main.interstitialLoaded);
        // The activity's interstitialLoaded flag is already true while the ad object still reports
        // not loaded, so the two are asserted separately.
        assertFalse(main.interstitialAd.isLoaded());
        assertTrue(waitFor(() -> living.received.size() == 2));
        settle(100);
        // No rating dialog may appear at eleven presses; settle gives a late dialog time to show.
        assertNull(ShadowAlertDialog.getLatestDialog());

        // 19 plus one press is 20, which brings up the rating dialog; accepting sets RATE_NO_ASK
        // and opens this package's store page.
        prefs().edit().putInt("REMOTE_COUNT", 19).commit();
        press(main, "Home");
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestDialog() != null));
        AlertDialog rating = latestDialog();
        assertEquals("Rate the app", shadowOf(rating).getTitle().toString());
        pressButton(rating, AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("RATE_NO_ASK", false));
        assertEquals("market://details?id=com.zallezo.clixa", shadowOf(main).getNextStartedActivity().getDataString());

        // 39 plus one press is 40; with RATE_NO_ASK set no new dialog appears, so the latest
        // dialog is still the earlier rating one.
        prefs().edit().putInt("REMOTE_COUNT", 39).commit();
        press(main, "Home");
        assertTrue(waitFor(() -> living.received.size() == 4));
        settle(100);
        assertSame(rating, ShadowAlertDialog.getLatestDialog());

        // Clearing RATE_NO_ASK and going back to 19 brings the dialog back; the neutral button
        // sets RATE_NO_ASK too.
        prefs().edit().putBoolean("RATE_NO_ASK", false).putInt("REMOTE_COUNT", 19).commit();
        press(main, "Home");
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestDialog() != null));
        pressButton(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(prefs().getBoolean("RATE_NO_ASK", false));
    }

    @Test
    public void screenOnRotationLabelsAndUnsupportedDialog() {
        prefs().edit().putBoolean("PHONE_SCREEN_ON", true).putString("SEL_DEV_NAME", "Living Room").commit();
        ActivityController<MainAct> controller = Robolectric.buildActivity(MainAct.class).setup();
        MainAct main = controller.get();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((main.getWindow().getAttributes().flags & keepOn) != 0);
        prefs().edit().putBoolean("PHONE_SCREEN_ON", false).commit();
        // The keep-screen-on flag is applied again on resume, so switching the setting off and
        // cycling pause and resume clears it.
        controller.pause().resume();
        assertEquals(0, main.getWindow().getAttributes().flags & keepOn);

        View back = main.getWindow().getDecorView().findViewWithTag("Back");
        // The portrait layout puts three buttons in Back's row; after the landscape qualifier and
        // a configuration change, the rebuilt layout has six.
        assertEquals(3, ((ViewGroup) back.getParent()).getChildCount());
        RuntimeEnvironment.setQualifiers("+land");
        Configuration land = new Configuration(main.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        back = main.getWindow().getDecorView().findViewWithTag("Back");
        assertEquals(6, ((ViewGroup) back.getParent()).getChildCount());
        // The rebuilt views must get their text again: the selected Roku's name from preferences
        // and the signed-out button label.
        assertEquals("Roku: Living Room", ((TextView) main.findViewById(R.id.txtSelRoku)).getText().toString());
        assertEquals("Sign in with Amazon", ((Button) main.findViewById(R.id.btnGH)).getText().toString());

        main.findViewById(R.id.txtSelRoku).performClick();
        assertEquals(DeviceAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A cancelled result for request 1001 brings up the unsupported-device dialog, and its OK
        // button finishes the activity.
        main.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        AlertDialog unsupported = latestDialog();
        assertEquals("This device is not supported.", shadowOf(unsupported).getMessage().toString());
        pressButton(unsupported, AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
