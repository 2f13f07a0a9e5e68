/*
 * Tests the Amazon sign-in button on MainAct and the RemoteIdService token refresh, with the
 * signed-in account set through User.setDeviceAccount and reset after each test. It checks three
 * things. Sign-in with no account fails; with an account, sign-in first stores and shows it, then
 * a later link failure clears it. Sign-out asks first and keeps the account when it fails. The
 * refresh service clears an account that is no longer linked.
 */
package com.zallezo.clixa.acts;

import static com.zallezo.clixa.TestSupport.app;
import static com.zallezo.clixa.TestSupport.latestDialog;
import static com.zallezo.clixa.TestSupport.prefs;
import static com.zallezo.clixa.TestSupport.pressButton;
import static com.zallezo.clixa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import com.amazon.identity.auth.device.api.authorization.User;
import com.zallezo.clixa.R;
import com.zallezo.clixa.RemoteIdService;
import com.zallezo.clixa.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.ready();
        prefs().edit().putBoolean("EULA", true).commit();
    }

    @After
    public void tearDown() {
        // The device account is set through a static call, so it is reset here to keep one test's
        // account out of the next.
        User.setDeviceAccount(null, null);
    }

    private static String label(MainAct main) {
        return ((Button) main.findViewById(R.id.btnGH)).getText().toString();
    }

    @Test
    public void signInWithoutAccountFailsAndLinkFailureClearsAccount() throws Exception {
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        main.findViewById(R.id.btnGH).performClick();
        // With no device account the failure toast is there at once, with no wait.
        assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());

        User.setDeviceAccount("ann@example.com", "amzn1.account.ann");
        ShadowToast.reset();
        main.findViewById(R.id.btnGH).performClick();
        // Sign-in stores the email and relabels the button before the click returns; the link step
        // that follows fails later and undoes all of it.
        assertEquals("ann@example.com", prefs().getString("AZ_EMAIL", null));
        assertEquals("Signed in as ann@example.com", label(main));
        assertTrue(waitFor(() -> "Sign-in failed".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(app().accountEmail);
        assertNull(prefs().getString("AZ_USERID", null));
        assertEquals("Sign in with Amazon", label(main));
    }

    @Test
    public void signOutAsksThenFailsKeepingAccount() throws Exception {
        app().saveAccount("ann@example.com", "amzn1.account.ann");
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        main.findViewById(R.id.btnGH).performClick();
        AlertDialog confirm = latestDialog();
        assertEquals("Sign out ann@example.com?", shadowOf(confirm).getMessage().toString());
        pressButton(confirm, AlertDialog.BUTTON_POSITIVE);
        // Sign-out fails with no device account set, and the saved account stays.
        assertTrue(waitFor(() -> "Sign-out failed".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("ann@example.com", app().accountEmail);

        // Sign-out still fails with the device account present, and both the account and the
        // signed-in label survive.
        User.setDeviceAccount("ann@example.com", "amzn1.account.ann");
        ShadowToast.reset();
        main.findViewById(R.id.btnGH).performClick();
        pressButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "Sign-out failed".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("ann@example.com", app().accountEmail);
        assertEquals("Signed in as ann@example.com", label(main));
    }

    @Test
    public void tokenRefreshClearsAccountThatIsNoLongerLinked() throws Exception {
        app().saveAccount("ann@example.com", "amzn1.account.ann");
        // startCommand gets no flags and start id 1; with no device account set, the refresh finds
        // the saved account unlinked and clears both the field and AZ_EMAIL.
        Robolectric.buildService(RemoteIdService.class).create().startCommand(0, 1);
        assertTrue(waitFor(() -> app().accountEmail == null));
        assertNull(prefs().getString("AZ_EMAIL", null));
    }
}
