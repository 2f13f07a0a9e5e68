package com.zallezo.clixa.server;

import static com.zallezo.clixa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkClientTest {

    /** A listener that is a context, as App is; it keeps what it is given. */
    private static class Apps extends ContextWrapper implements LinkClient.AppsListener {
        /**
         * Starts as "none", which differs from the expected empty string, so the wait ends only
         * after onResult has run; volatile so the polling thread sees a write from another thread.
         */
        private volatile String result = "none";

        Apps() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onResult(String result) {
            this.result = result;
        }
    }

    @Test
    public void noContentAnswerStillReachesListener() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.9"), 8060), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends no body at all, which is the case under test.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            Apps apps = new Apps();
            new LinkClient().queryApps(apps, "127.0.0.9");
            assertTrue(waitFor(() -> !"none".equals(apps.result)));
            assertEquals("", apps.result);
        } finally {
            // stop(0) frees the port at once, even when an assertion has failed.
            server.stop(0);
        }
    }
}
