/*
 * Tests the app's billing flow with TestBilling, an IInAppBillingService.Stub that the test passes
 * straight to app.serviceConnection. Setup accepts the EULA, connects, and waits until the app has
 * asked for owned subscriptions and is no longer busy. The owned purchase's signature does not
 * verify, so the plan stays 0 and no current purchase is kept. Buying from MainAct or SettingsAct
 * must start the buy intent with each screen's request code. After a cancel, a failure code,
 * missing data or unverifiable data, the app must query owned plans again and clear busy. The last
 * test checks the response messages for known and unknown codes.
 */
package com.zallezo.clixa.acts;

import static com.zallezo.clixa.TestSupport.app;
import static com.zallezo.clixa.TestSupport.latestDialog;
import static com.zallezo.clixa.TestSupport.prefs;
import static com.zallezo.clixa.TestSupport.pressButton;
import static com.zallezo.clixa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.zallezo.clixa.AppUtil;
import com.zallezo.clixa.R;
import com.zallezo.clixa.TestSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Used both as the owned purchase and as the data of the unverified buy result.
     */
    private static final String PURCHASE = "{\"productId\":\"clixa_monthly\",\"packageName\":\"com.zallezo.clixa\","
            + "\"purchaseState\":0,\"developerPayload\":\"\"}";

    /** A billing service of the test's own, owning a monthly plan whose signature can't verify. */
    private static class TestBilling extends IInAppBillingService.Stub {
        /**
         * Synchronized because the test thread reads it while the app may call in from other
         * threads.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * The response code that getBuyIntent returns; tests set a nonzero value to have the buy
         * intent refused.
         */
        int buyResponse = 0;

        @Override
        public int a(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
            // Records the type and answers with one owned item, its purchase data and a signature,
            // as three parallel lists of one entry each.
            calls.add("owned " + type);
            Bundle owned = new Bundle();
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Collections.singletonList("clixa_monthly")));
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(PURCHASE)));
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList("c2lnbmF0dXJl")));
            return owned;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String type, Bundle skus) {
            calls.add("details " + type);
            // An empty answer; the inventory test checks that this is never asked for
            // subscriptions.
            return new Bundle();
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            calls.add("buy " + sku);
            Bundle buy = new Bundle();
            buy.putInt("RESPONSE_CODE", buyResponse);
            // A pending intent for an empty Intent: the test only needs something the activity can
            // start for result.
            buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(app(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return buy;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                String sku, String type, String payload) {
            calls.add("replace " + oldSkus + " " + sku);
            // Records the replaced skus, then answers like a normal buy.
            return getBuyIntent(apiVersion, packageName, sku, type, payload);
        }
    }

    private TestBilling billing;

    @Before
    public void setUp() throws Exception {
        TestSupport.ready();
        prefs().edit().putBoolean("EULA", true).commit();
        billing = new TestBilling();
        // Calling onServiceConnected directly hands this binder to the app, as if the service had
        // been bound.
        app().serviceConnection.onServiceConnected(new ComponentName("com.android.vending", "Billing"), billing);
        // The owned-subscriptions query shows that the inventory ran, and busy being false shows
        // that it finished.
        assertTrue(waitFor(() -> billing.calls.contains("owned subs") && !app().busy));
    }

    /** Upgrade from the main menu: the upgrade dialog, then the plan choice, first plan. */
    private static void buy(MainAct main) throws Exception {
        // Waits for earlier billing work to end, then clicks Upgrade and confirms two dialogs; the
        // second positive button takes the first plan.
        assertTrue(waitFor(() -> !app().busy));
        shadowOf(main).clickMenuItem(R.id.mnuUpgrade);
        pressButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        pressButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void inventoryAsksOwnedPlansAndUnverifiedPurchaseStaysFree() {
        assertTrue(app().billingReady);
        // Setup makes no details query for subscriptions.
        assertFalse(billing.calls.contains("details subs"));
        // Plan type 0 and no currentPurchase mean the unverified owned plan was ignored.
        assertEquals(0, app().planType);
        assertNull(app().currentPurchase);
    }

    @Test
    public void buyFromMainEndsOnCancelFailureOrNoData() throws Exception {
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        buy(main);
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        // The buy intent was started for result with request code 15075, and busy stays set until
        // a result comes back.
        assertEquals(15075, request.requestCode);
        assertEquals("buy clixa_monthly", billing.calls.get(billing.calls.size() - 1));
        assertTrue(app().busy);

        Intent failed = new Intent().putExtra("RESPONSE_CODE", 6);
        Intent unverified = new Intent().putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "c2ln");
        // Four endings: canceled with a nonzero code, OK with a failure code, OK with no data
        // Intent, and OK with purchase data whose signature does not verify.
        Object[][] results = {{Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1)}, {Activity.RESULT_OK, failed},
                {Activity.RESULT_OK, null}, {Activity.RESULT_OK, unverified}};
        for (Object[] result : results) {
            // The count of owned queries is taken before the result, so the wait below can tell
            // that a new refresh happened.
            int refreshes = Collections.frequency(billing.calls, "owned subs");
            main.onActivityResult(15075, (Integer) result[0], (Intent) result[1]);
            // Each ending queries owned plans exactly once more and clears busy.
            assertTrue(waitFor(() -> Collections.frequency(billing.calls, "owned subs") == refreshes + 1 && !app().busy));
            assertEquals(0, app().planType);
            // Buying again restores the busy state for the next ending and shows that the flow can
            // start over.
            buy(main);
            assertEquals(15075, shadowOf(main).getLastIntentSenderRequest().requestCode);
            assertTrue(app().busy);
        }
    }

    @Test
    public void refusedBuyIntentEndsAtOnceAndSettingsBuysWithItsOwnCode() throws Exception {
        // A nonzero buy response makes the app skip the buy intent and clear busy right away.
        billing.buyResponse = 7;
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        buy(main);
        assertNull(shadowOf(main).getLastIntentSenderRequest());
        assertTrue(waitFor(() -> !app().busy));

        billing.buyResponse = 0;
        SettingsAct settings = Robolectric.buildActivity(SettingsAct.class).setup().get();
        // The INSTANT preference opens the same two dialogs from the settings screen.
        settings.findPreference("INSTANT").performClick(settings.getPreferenceScreen());
        pressButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        pressButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Settings starts the buy with its own request code, 15068, and handles the result itself.
        assertEquals(15068, shadowOf(settings).getLastIntentSenderRequest().requestCode);
        settings.onActivityResult(15068, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertTrue(waitFor(() -> !app().busy));
        assertEquals(0, app().planType);
    }

    @Test
    public void responseMessagesComeFromTheirTables() {
        // Each message is the code, a colon and a text; an unknown nonnegative code and an unknown
        // negative code fall back to different texts.
        AppUtil util = new AppUtil();
        assertEquals("3:Billing Unavailable", util.getResponseMessage(3));
        assertEquals("-1003:Purchase signature verification failed", util.getResponseMessage(-1003));
        assertEquals("99:Unknown", util.getResponseMessage(99));
        assertEquals("-1099:Unknown IAB Helper Error", util.getResponseMessage(-1099));
    }
}
