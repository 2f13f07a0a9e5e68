/*
 * Starts the app under Robolectric and checks three things: the application object is App, the
 * VOL_STEP preference holds "5" after start, and a freshly set-up MainAct shows the prompt to
 * select a Roku.
 */
package com.zallezo.clixa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zallezo.clixa.acts.MainAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsAppFromManifestThenRemoteScreen() throws Exception {
        TestSupport.ready();
        assertTrue(TestSupport.app() instanceof App);
        assertEquals("5", TestSupport.prefs().getString("VOL_STEP", null));
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        assertEquals("select a Roku", ((TextView) main.findViewById(R.id.txtSelRoku)).getText().toString());
    }
}
