/*
 * Checks the preference screen: the volume step list and its summary, three checkboxes that flip
 * their stored booleans, the licence, about and help screens, and the upgrade flow, which lists
 * the plans but reports that billing is unavailable. Each test gets a fresh SettingsAct with the
 * licence accepted, and click() idles the main looper after the click so dialogs and started
 * activities are in place before the checks.
 */
package com.zallezo.clixa.acts;

import static com.zallezo.clixa.TestSupport.app;
import static com.zallezo.clixa.TestSupport.latestDialog;
import static com.zallezo.clixa.TestSupport.prefs;
import static com.zallezo.clixa.TestSupport.pressButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zallezo.clixa.R;
import com.zallezo.clixa.TestSupport;
import com.zallezo.clixa.acts.billing.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActTest {
    private SettingsAct settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.ready();
        prefs().edit().putBoolean("EULA", true).commit();
        settings = Robolectric.buildActivity(SettingsAct.class).setup().get();
    }

    private Preference click(String key) {
        Preference preference = settings.findPreference(key);
        preference.performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    /**
     * Joins the dialog's list items with commas, so two plans read "Monthly,Yearly" and an empty
     * list gives an empty string.
     */
    private static String items(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.append(i == 0 ? "" : ",").append(adapter.getItem(i));
        }
        return items.toString();
    }

    @Test
    public void volumeStepAndCheckboxesAreStored() {
        // The summary starts at 5 points; picking the first item stores the string "1" and the
        // summary becomes "1 point".
        assertEquals("5 points", settings.findPreference("VOL_STEP").getSummary().toString());
        ListPreference volume = (ListPreference) click("VOL_STEP");
        shadowOf(latestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", prefs().getString("VOL_STEP", null));
        assertEquals("1 point", volume.getSummary().toString());

        for (String key : new String[] {"AZ_NOTE", "MOBILE_HOTSPOT", "PHONE_SCREEN_ON"}) {
            boolean before = ((CheckBoxPreference) settings.findPreference(key)).isChecked();
            click(key);
            // Each checkbox is compared with its own starting value, so the test holds whatever
            // the defaults are; passing the old value as the default makes a key that was never
            // written fail.
            assertEquals(key, !before, prefs().getBoolean(key, before));
        }
    }

    @Test
    public void licenceAboutAndHelpScreens() {
        // From settings too, declining the licence stores EULA false and accepting stores true.
        click("EULA");
        pressButton(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("EULA", true));
        click("EULA");
        pressButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("EULA", false));

        click("ABOUT");
        assertEquals(AboutAct.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        AboutAct about = Robolectric.buildActivity(AboutAct.class).setup().get();
        assertEquals("Clixa, a remote control for Roku players, version 1.0",
                ((TextView) about.findViewById(R.id.txtContent)).getText().toString());
        HelpAct help = Robolectric.buildActivity(HelpAct.class).setup().get();
        assertTrue(((TextView) help.findViewById(R.id.txtContent)).getText().toString().contains("raising the volume"));
    }

    @Test
    public void upgradeOffersPlansButBillingIsUnavailable() throws Exception {
        // The OK button of the first dialog leads on to the plan list.
        click("INSTANT");
        pressButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog plans = latestDialog();
        assertEquals("Monthly,Yearly", items(plans));
        ShadowToast.reset();
        pressButton(plans, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Billing is not available", ShadowToast.getTextOfLatestToast());
        // When billing is unavailable no purchase request is started.
        assertNull(shadowOf(settings).getLastIntentSenderRequest());

        // With a current purchase whose productId is clixa_monthly, only Yearly is still offered.
        app().currentPurchase = new Purchase("subs", "{\"productId\":\"clixa_monthly\"}", "");
        click("INSTANT");
        pressButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Yearly", items(latestDialog()));
    }
}
