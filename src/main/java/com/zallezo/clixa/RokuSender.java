/*
 * Sends Roku remote commands as HTTP POSTs to port 8060 of the device saved under SEL_DEV_IP.
 * sendKey and launchApp build the URL, start a background CommandTask and return at once.
 * fromRemoteScreen decides how results are reported: when true the context must be MainAct, and
 * success leads to ads or a rating prompt while failure shows a toast; otherwise the context must
 * be RemoteMsgService and failures become notifications.
 */
package com.zallezo.clixa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.zallezo.clixa.acts.MainAct;

import java.net.HttpURLConnection;
import java.net.URL;

public class RokuSender {
    private Context context;
    private boolean fromRemoteScreen;

    public RokuSender(Context context, boolean fromRemoteScreen) {
        this.context = context;
        this.fromRemoteScreen = fromRemoteScreen;
    }

    public String sendKey(String key) {
        String host = PreferenceManager.getDefaultSharedPreferences(context).getString("SEL_DEV_IP", null);
        String result = null;
        if (host == null) {
            if (fromRemoteScreen) {
                Toast.makeText(context, context.getResources().getString(R.string.select_roku), Toast.LENGTH_SHORT).show();
            } else {
                result = "1";
            }
        } else {
            new CommandTask().execute("http://" + host + ":8060/" + "keypress" + "/" + key);
        }
        return result;
    }

    public String launchApp(String appId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String host = prefs.getString("SEL_DEV_IP", null);
        String result = null;
        if (host == null) {
            result = "1";
        } else {
            new CommandTask().execute("http://" + host + ":8060/" + "launch" + "/" + appId);
        }
        return result;
    }

    private class CommandTask extends AsyncTask<String, Void, Integer> {
        private CommandTask() {
        }

        protected Integer doInBackground(String... params) {
            int result;
            try {
                // Nothing is written to the body; getResponseCode sends the request and reads the
                // status. Connecting may take at most 2 s, while the read timeout keeps its
                // default.
                HttpURLConnection httpCon = (HttpURLConnection) new URL(params[0]).openConnection();
                httpCon.setConnectTimeout(2000);
                httpCon.setRequestMethod("POST");
                httpCon.setDoOutput(true);
                result = httpCon.getResponseCode();
            } catch (Exception e) {
                Log.e("QR_ALEXA", "sendCommand", e);
                // 101 stands for any failure here, so onPostExecute reports it like a non-success
                // HTTP code.
                result = 101;
            }
            // Runs on the background thread, before onPostExecute.
            if (result == 200 && fromRemoteScreen) {
                ((MainAct) context).waitForInterstitial();
            }
            return result;
        }

        protected void onPostExecute(Integer responseCode) {
            // Only 200 and 202 count as success; any other code goes to the toast or the
            // notification, depending on fromRemoteScreen.
            if (responseCode == 200 || responseCode == 202) {
                if (fromRemoteScreen) {
                    ((MainAct) context).showRatingOrAd();
                }
            } else if (fromRemoteScreen) {
                Toast.makeText(context, context.getString(R.string.error_roku_msg, responseCode), Toast.LENGTH_SHORT).show();
            } else {
                ((RemoteMsgService) context).showNotification(context.getString(R.string.error_roku_az_title), context.getString(R.string.error_roku_az_msg), MainAct.class, true);
            }
        }
    }
}
