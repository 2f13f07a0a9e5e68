/*
 * Every test's setup calls ready(). It waits until AsyncTask's serial executor reaches a marker
 * task and then drains the main looper; it starts the RokuStandIn instances only on the first call
 * but clears their received lists on every call. select() and saveByHand() write the same
 * preferences and database rows that the app's screens write. waitFor() and settle() poll by
 * alternately running the main looper and sleeping, because background tasks finish on other
 * threads and run their post-execute steps on that looper.
 */
package com.zallezo.clixa;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zallezo.clixa.db.DeviceDao;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import roku.RokuStandIn;

/** Shared by the tests: the two stand-in Rokus, preferences and waiting on background work. */
public final class TestSupport {
    /**
     * Static, so the instances outlive a single test; they are created by the first ready() and
     * reused afterwards.
     */
    public static RokuStandIn living;
    public static RokuStandIn bedroom;

    private TestSupport() {
    }

    /**
     * Starts the two stand-in Rokus once for the whole run, and lets the app's start finish its
     * background work (the other names' load), so that a test's own database use doesn't race it.
     */
    public static synchronized void ready() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // The serial executor runs tasks one after another, so once this marker counts down, every
        // task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(started::countDown);
        // The wait is bounded, and after 10 s the method continues without checking whether the
        // marker ran.
        started.await(10, TimeUnit.SECONDS);
        // The looper run then executes the queued post-execute steps of those tasks.
        shadowOf(Looper.getMainLooper()).idle();
        if (living == null) {
            // The leading fields supply the address and name that select() uses; the id=name pairs
            // are the channels the tests launch.
            living = RokuStandIn.parse("127.0.0.1,Living Room,YN001,12=Netflix,837=YouTube,2285=Hulu");
            living.start();
            bedroom = RokuStandIn.parse("127.0.0.2,Bedroom,YN002,13=Prime Video,151908=Plex,74519=Plex Kids");
            bedroom.start();
        }
        living.received.clear();
        bedroom.received.clear();
    }

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Selects a Roku and points device scans at this machine. */
    public static void select(RokuStandIn roku) {
        // commit() rather than apply(), so the values are written before the test continues.
        prefs().edit().putString("SEL_DEV_IP", roku.address).putString("SEL_DEV_NAME", roku.name)
                .putString("SSDP_HOST", "127.0.0.1").commit();
    }

    /** Saves a device added by hand, as the Devices screen does. */
    public static void saveByHand(String name, String ip) {
        DeviceDao dao = new DeviceDao(app());
        dao.open();
        // The null UUID is how the Devices screen marks a hand-added device.
        dao.saveDevice(new RokuDevice(null, ip, name));
        dao.close();
    }

    /** The dialog shown last, once the main looper has run. */
    public static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first makes sure that a dialog shown by a posted step exists before the lookup.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses one of a dialog's buttons and runs what it posts. */
    public static void pressButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with 50 ms sleeps give the ten seconds; the condition is checked right after
        // each looper run, so a condition that is already true returns without sleeping.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Lets background work that should not happen have its chance to. */
    public static void settle(long millis) throws InterruptedException {
        // Runs the looper every 50 ms for the given time, rounded up to whole steps, and once more
        // at the end; for example, 200 gives four sleeps.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
