/*
 * Drives the device list screen under Robolectric: rescanning, listing found and hand-added Rokus,
 * choosing one, and adding, editing, deleting and clearing saved entries. Each test acts through
 * menu clicks, row views and dialogs, then checks app().devices, the stored preferences and
 * toasts. Actions that start a rescan finish later, so the helpers reset the toast shadow and wait
 * for a fresh toast before any assertion. The last test also checks that closing the screen
 * releases the app-wide device adapter and reloads channels for the newly chosen Roku.
 */
package com.zallezo.clixa.acts;

import static com.zallezo.clixa.TestSupport.app;
import static com.zallezo.clixa.TestSupport.bedroom;
import static com.zallezo.clixa.TestSupport.latestDialog;
import static com.zallezo.clixa.TestSupport.living;
import static com.zallezo.clixa.TestSupport.prefs;
import static com.zallezo.clixa.TestSupport.select;
import static com.zallezo.clixa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zallezo.clixa.R;
import com.zallezo.clixa.RokuDevice;
import com.zallezo.clixa.RokuSender;
import com.zallezo.clixa.TestSupport;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceActTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.ready();
        // Sets SSDP_HOST to the loopback address, and the rescans in these tests then report
        // Bedroom and Living Room as found devices.
        prefs().edit().putString("SSDP_HOST", "127.0.0.1").commit();
    }

    /** Runs a menu action that ends in a rescan, and waits for its toast. */
    private static void menu(DeviceAct act, int id) throws Exception {
        // The old toast is cleared first; otherwise a toast from an earlier step would end the
        // wait at once and the assertions would race the rescan.
        ShadowToast.reset();
        shadowOf(act).clickMenuItem(id);
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
    }

    /** Fills the open device dialog and saves it, then waits for the rescan. */
    private static void saveDialog(String name, String ip) throws Exception {
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edtName)).setText(name);
        // A null ip leaves the IP field alone, which is how an edit of a discovered device is
        // saved, since that dialog hides the field.
        if (ip != null) {
            ((EditText) dialog.findViewById(R.id.edtIp)).setText(ip);
        }
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
    }

    private static View row(DeviceAct act, String name) {
        ListView list = act.findViewById(R.id.lstDevices);
        // The list is not in a laid-out window here, so it is measured and laid out by hand into a
        // 480 by 2000 box; without this it has no child rows and every lookup fails.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.dName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static RokuDevice device(String name) {
        for (RokuDevice device : app().devices) {
            if (name.equals(device.getName())) {
                return device;
            }
        }
        // Gives null when no device has that name, which the delete step relies on.
        return null;
    }

    @Test
    public void listsFoundAndSavedDevicesAndSelectsOne() throws Exception {
        // One hand-saved device plus the two discovered ones make the three in the toast, listed
        // as Attic, Bedroom, Living Room.
        TestSupport.saveByHand("Attic", "127.0.0.9");
        DeviceAct act = Robolectric.buildActivity(DeviceAct.class).setup().get();
        menu(act, R.id.mnuRescan);
        assertEquals("3 Roku devices found", ShadowToast.getTextOfLatestToast());
        assertEquals("[Attic, Bedroom, Living Room]", app().devices.toString());
        // A hand-added row shows "Added by hand" in the serial slot, while a discovered row shows
        // its serial, such as YN002 for Bedroom.
        assertEquals("Added by hand", text(row(act, "Attic"), R.id.dSNum));
        assertEquals("IP: 127.0.0.9", text(row(act, "Attic"), R.id.dAdrs));
        assertEquals("Serial: YN002", text(row(act, "Bedroom"), R.id.dSNum));
        assertEquals("IP: 127.0.0.2", text(row(act, "Bedroom"), R.id.dAdrs));

        // Checking the radio button stores the device's IP and name as the selection, and
        // afterwards exactly one row may be checked.
        row(act, "Living Room").findViewById(R.id.dSel).performClick();
        assertEquals("127.0.0.1", prefs().getString("SEL_DEV_IP", null));
        assertEquals("Living Room", prefs().getString("SEL_DEV_NAME", null));
        for (String name : new String[] {"Attic", "Bedroom", "Living Room"}) {
            assertEquals(name.equals("Living Room"), ((RadioButton) row(act, name).findViewById(R.id.dSel)).isChecked());
        }
    }

    @Test
    public void addEditDeleteAndClearSavedDevices() throws Exception {
        DeviceAct act = Robolectric.buildActivity(DeviceAct.class).setup().get();
        // No menu() call is needed: saveDialog already waits for the rescan toast that saving
        // starts.
        shadowOf(act).clickMenuItem(R.id.mnuAddDevice);
        saveDialog("Attic", "127.0.0.9");
        assertEquals("[Attic, Bedroom, Living Room]", app().devices.toString());
        // A hand-added device has no UUID, unlike the discovered ones.
        assertNull(device("Attic").getUuid());

        row(act, "Living Room").findViewById(R.id.lytTexts).performClick();
        View ipField = latestDialog().findViewById(R.id.edtIp);
        assertEquals(View.GONE, ipField.getVisibility());
        saveDialog("Lounge", null);
        // The rename must survive a rescan: the device found again is still called Lounge and
        // keeps its UUID YN001.
        menu(act, R.id.mnuRescan);
        assertEquals("YN001", device("Lounge").getUuid());

        row(act, "Attic").findViewById(R.id.lytTexts).performClick();
        saveDialog("Attic", "127.0.0.2");
        row(act, "Attic").findViewById(R.id.dSel).performClick();
        new RokuSender(app(), false).sendKey("Home");
        assertTrue(waitFor(() -> bedroom.received.size() == 1));
        assertEquals(Collections.singletonList("keypress/Home"), bedroom.received);

        // The context menu is built on the Attic row's text view, and its delete item is passed
        // straight to onContextItemSelected.
        ContextMenuBuilder context = new ContextMenuBuilder(act);
        act.onCreateContextMenu(context, row(act, "Attic").findViewById(R.id.lytTexts), null);
        ShadowToast.reset();
        act.onContextItemSelected(context.findItem(R.id.mnuDeleteDevice));
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertNull(device("Attic"));

        shadowOf(act).clickMenuItem(R.id.mnuAddDevice);
        saveDialog("Attic", "127.0.0.9");
        // Clearing drops every saved entry, both the hand-added Attic and the Lounge rename, so
        // the rescan lists only the discovered devices under their own names.
        menu(act, R.id.mnuClearDevices);
        assertEquals("[Bedroom, Living Room]", app().devices.toString());
    }

    @Test
    public void closingAfterSelectingOtherRokuReloadsItsChannels() throws Exception {
        // Living Room is selected and connected first, so its channels, including netflix, are
        // loaded before the screen opens.
        select(living);
        app().connectSelectedDevice();
        assertTrue(waitFor(() -> app().channels.containsKey("netflix")));
        ActivityController<DeviceAct> controller = Robolectric.buildActivity(DeviceAct.class).setup();
        menu(controller.get(), R.id.mnuRescan);
        assertEquals(((ListView) controller.get().findViewById(R.id.lstDevices)).getAdapter(), app().deviceAdapter);
        row(controller.get(), "Bedroom").findViewById(R.id.dSel).performClick();
        // Bedroom was chosen while the screen was open; tearing the screen down must null the
        // shared adapter and load Bedroom's channels, where plex replaces netflix.
        controller.pause().stop().destroy();
        assertNull(app().deviceAdapter);
        assertTrue(waitFor(() -> app().channels.containsKey("plex")));
        assertFalse(app().channels.containsKey("netflix"));
    }
}
