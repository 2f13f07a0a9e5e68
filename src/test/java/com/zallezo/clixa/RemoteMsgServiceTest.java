/*
 * Drives RemoteMsgService with push messages built as Intents. A "command" extra holds a JSON
 * array of spoken phrases and an optional "target" extra names a channel, device or input. The
 * tests then check which paths the selected RokuStandIn records and which notifications appear.
 * Each test starts from ready() with the living-room device selected and both received lists
 * cleared. The cases cover key presses, a volume phrase repeated by VOL_STEP, launching by exact
 * name, by stored other name or by part of a name, switching device or input, and the
 * notifications for no selection, a failing device, disabled notifications and a plain
 * notification message.
 */
package com.zallezo.clixa;

import static com.zallezo.clixa.TestSupport.app;
import static com.zallezo.clixa.TestSupport.bedroom;
import static com.zallezo.clixa.TestSupport.living;
import static com.zallezo.clixa.TestSupport.prefs;
import static com.zallezo.clixa.TestSupport.select;
import static com.zallezo.clixa.TestSupport.settle;
import static com.zallezo.clixa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.zallezo.clixa.acts.ChannelAct;
import com.zallezo.clixa.acts.DeviceAct;
import com.zallezo.clixa.acts.MainAct;
import com.zallezo.clixa.db.OtherNameDao;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteMsgServiceTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.ready();
        select(living);
    }

    /** Delivers a push message the way the push stand-in does. */
    private static void deliver(Intent message) {
        // A new service instance is built for each message, so nothing held in the service object
        // carries over between deliveries.
        Robolectric.buildService(RemoteMsgService.class, message).create().startCommand(0, 1);
    }

    private static void command(String commands, String target) {
        // A null target leaves the extra null, which the launch tests use to mean that no channel
        // name was given.
        deliver(new Intent(app(), RemoteMsgService.class).putExtra(RemoteMessage.SENDER, "")
                .putExtra("command", commands).putExtra("target", target));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Waits for the n-th notification, and gives its title and the screen it opens. */
    private static String notification(int n) throws Exception {
        // Takes the newest notification, so callers pass the running total they expect; for
        // example, the second error reads notification(2).
        assertTrue(waitFor(() -> notifications().size() >= n));
        List<Notification> all = notifications().getAllNotifications();
        Notification note = all.get(all.size() - 1);
        return note.extras.getString(Notification.EXTRA_TITLE) + " -> "
                + shadowOf(note.contentIntent).getSavedIntent().getComponent().getShortClassName();
    }

    private static void expect(List<String> received, String... commands) throws Exception {
        // Waits for at least as many paths as expected, then settles for 200 ms so that a late
        // extra path also fails the exact comparison below.
        assertTrue(waitFor(() -> received.size() >= commands.length));
        settle(200);
        assertEquals(Arrays.asList(commands), received);
        // Cleared so that the next expect in the same test sees only new paths.
        received.clear();
    }

    @Test
    public void keysAndRepeatedVolumeReachSelectedRoku() throws Exception {
        command("[\"going home\", \"going up\"]", null);
        expect(living.received, "keypress/Home", "keypress/Up");
        // With a step of 3, one volume phrase becomes three VolumeUp presses.
        prefs().edit().putString("VOL_STEP", "3").commit();
        command("[\"raising the volume\"]", null);
        expect(living.received, "keypress/VolumeUp", "keypress/VolumeUp", "keypress/VolumeUp");
    }

    @Test
    public void launchesByNameOtherNameOrPartOfName() throws Exception {
        OtherNameDao dao = new OtherNameDao(app());
        dao.open();
        // Stores another name for id 2285 before the reload, so the app's name lookup knows it.
        dao.insertOtherName("2285", "flicks");
        dao.close();
        app().new OtherNamesLoadTask().execute();
        // A non-empty channelNames is taken as a sign that the reload finished.
        assertTrue(waitFor(() -> !app().channelNames.isEmpty()));

        command("[\"launching\"]", "Netflix");
        expect(living.received, "launch/12");
        command("[\"starting\"]", "flicks");
        expect(living.received, "launch/2285");
        // This target is neither a channel name nor a stored other name; it matches id 837 because
        // it is part of that channel's name.
        command("[\"launching\"]", "tube");
        expect(living.received, "launch/837");
        // When no channel matches, the device only gets Home, and a notification pointing to
        // ChannelAct appears.
        command("[\"launching\"]", "weather");
        expect(living.received, "keypress/Home");
        assertEquals("No matching channel -> .acts.ChannelAct", notification(1));
    }

    @Test
    public void exactNameWinsAndNoNameLaunchesNothing() throws Exception {
        // One bedroom channel's name is contained in another's, so the exact match has to win over
        // the longer partial one.
        select(bedroom);
        command("[\"launching\"]", "Plex");
        expect(bedroom.received, "launch/151908");
        // With no target, launching presses Home and launches nothing.
        command("[\"launching\"]", null);
        expect(bedroom.received, "keypress/Home");
    }

    @Test
    public void switchesToDeviceOrInput() throws Exception {
        command("[\"switching to\"]", "Bedroom");
        // Switching to a device's name rewrites the selection preferences to that device's address
        // and name instead of sending a key.
        assertTrue(waitFor(() -> "127.0.0.2".equals(prefs().getString("SEL_DEV_IP", null))));
        assertEquals("Bedroom", prefs().getString("SEL_DEV_NAME", null));
        // After the switch, the spoken input name arrives at the bedroom device as an input key.
        command("[\"switching to\"]", "hdmi one");
        expect(bedroom.received, "keypress/InputHDMI1");
        // An unknown device name brings a notification that opens DeviceAct, and the first device
        // never receives anything.
        command("[\"changing to\"]", "garage");
        assertEquals("No matching Roku -> .acts.DeviceAct", notification(1));
        assertEquals(Collections.emptyList(), living.received);
    }

    @Test
    public void notificationsForNoRokuErrorsAndOwnMessages() throws Exception {
        // With no selection, the command is not sent, and the notification opens DeviceAct.
        prefs().edit().remove("SEL_DEV_IP").commit();
        command("[\"going home\"]", null);
        assertEquals("No Roku selected -> .acts.DeviceAct", notification(1));

        prefs().edit().putString("SEL_DEV_IP", "127.0.0.3").commit();
        command("[\"going home\"]", null);
        assertEquals("Roku error -> .acts.MainAct", notification(2));

        // With AZ_NOTE false, the failing command adds no notification: after 1.5 s there are
        // still two.
        prefs().edit().putBoolean("AZ_NOTE", false).commit();
        command("[\"going home\"]", null);
        settle(1500);
        assertEquals(2, notifications().size());

        prefs().edit().putBoolean("AZ_NOTE", true).commit();
        // A message with a notification title and body but no command shows that title and sends
        // nothing to the device.
        deliver(new Intent(app(), RemoteMsgService.class).putExtra(RemoteMessage.NOTIFICATION_TITLE, "New channels")
                .putExtra(RemoteMessage.NOTIFICATION_BODY, "Say launching and a channel's name"));
        assertEquals("New channels -> .acts.MainAct", notification(3));
        assertTrue(living.received.isEmpty());
    }
}
