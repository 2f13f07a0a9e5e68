/*
 * Tests channel loading for the selected Roku and the channels screen. connectSelectedDevice must
 * leave app.channels empty when no reachable device is selected, and otherwise fill it from the
 * selected RokuStandIn, keyed by lower-case name. The screen must list the channels by name with
 * their other names. Editing one through OtherNameAct must save only the non-blank names and
 * return OK, and the screen must then reload and show them.
 */
package com.zallezo.clixa.acts;

import static com.zallezo.clixa.TestSupport.app;
import static com.zallezo.clixa.TestSupport.living;
import static com.zallezo.clixa.TestSupport.prefs;
import static com.zallezo.clixa.TestSupport.select;
import static com.zallezo.clixa.TestSupport.settle;
import static com.zallezo.clixa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zallezo.clixa.KeyValue;
import com.zallezo.clixa.R;
import com.zallezo.clixa.TestSupport;
import com.zallezo.clixa.db.OtherNameDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChannelActTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.ready();
    }

    private static ViewGroup rows(ChannelAct act) {
        return (ViewGroup) ((ViewGroup) act.findViewById(R.id.lstChannels)).getChildAt(0);
    }

    private static String text(ChannelAct act, int row, int id) {
        return ((TextView) rows(act).getChildAt(row).findViewById(id)).getText().toString();
    }

    private static String names(List<KeyValue> stored) {
        List<String> names = new ArrayList<>();
        for (KeyValue kv : stored) {
            // Every stored other name in this test belongs to id 837; any other key fails the
            // test.
            assertEquals("837", kv.getKey());
            names.add(kv.getValue());
        }
        // The values in stored order, as a bracketed list string.
        return names.toString();
    }

    @Test
    public void startLoadsSelectedRokuChannelsOnly() throws Exception {
        // With nothing selected, connecting loads nothing; the settle gives a wrong load time to
        // show up.
        app().connectSelectedDevice();
        settle(300);
        assertTrue(app().channels.isEmpty());

        // An address where no device runs also leaves the channels empty.
        prefs().edit().putString("SEL_DEV_IP", "127.0.0.3").commit();
        app().connectSelectedDevice();
        settle(500);
        assertTrue(app().channels.isEmpty());

        select(living);
        app().connectSelectedDevice();
        // All three channels of the living-room device load.
        assertTrue(waitFor(() -> app().channels.size() == 3));
        // Keys are lower-case names, and each value is a pair of id and display name.
        assertEquals("12", app().channels.get("netflix").getKey());
        assertEquals("YouTube", app().channels.get("youtube").getValue());
    }

    @Test
    public void listsChannelsSortedWithOtherNamesAndEditsThem() throws Exception {
        select(living);
        OtherNameDao dao = new OtherNameDao(app());
        dao.open();
        dao.insertOtherName("837", "tube");
        dao.close();
        app().connectSelectedDevice();
        // Both loads run in the background, and the wait below covers both.
        app().new OtherNamesLoadTask().execute();
        assertTrue(waitFor(() -> app().channels.size() == 3 && !app().otherNames.isEmpty()));

        ChannelAct act = Robolectric.buildActivity(ChannelAct.class).setup().get();
        assertEquals(3, rows(act).getChildCount());
        // The rows are sorted by name, and a channel without other names shows the placeholder
        // text.
        assertEquals("Hulu", text(act, 0, R.id.txtAppName));
        assertEquals("no other names", text(act, 0, R.id.txtOtherNames));
        assertEquals("Netflix", text(act, 1, R.id.txtAppName));
        assertEquals("YouTube", text(act, 2, R.id.txtAppName));
        assertEquals("tube", text(act, 2, R.id.txtOtherNames));

        // Tapping a row opens OtherNameAct for result with that row's channel.
        rows(act).getChildAt(2).findViewById(R.id.lytChannel).performClick();
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(OtherNameAct.class.getName(), request.intent.getComponent().getClassName());
        OtherNameAct other = Robolectric.buildActivity(OtherNameAct.class, request.intent).setup().get();
        assertEquals("Other names of YouTube", other.getTitle().toString());
        // The stored other name fills the first field.
        assertEquals("tube", ((EditText) other.findViewById(R.id.edtOther0)).getText().toString());
        ((EditText) other.findViewById(R.id.edtOther0)).setText("you tube");
        ((EditText) other.findViewById(R.id.edtOther1)).setText("  ");
        ((EditText) other.findViewById(R.id.edtOther2)).setText("videos");
        // The fields hold a changed name, only spaces, and a new name; saving must replace the
        // stored names and skip the blank field.
        shadowOf(other).clickMenuItem(R.id.menu_save_names);
        assertTrue(waitFor(other::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
        OtherNameDao saved = new OtherNameDao(app());
        saved.open();
        // The old name is gone and the blank field was skipped, with the names in field order.
        assertEquals("[you tube, videos]", names(saved.getAllOtherNames()));
        saved.close();

        // Delivering the OK result to the channel screen makes it reload the other names and
        // redraw the row.
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertTrue(waitFor(() -> "you tube, videos".equals(text(act, 2, R.id.txtOtherNames))));
        // getNamesForId returns the same names, in stored order.
        assertEquals(Arrays.asList("you tube", "videos"), act.getNamesForId("837"));
    }
}
