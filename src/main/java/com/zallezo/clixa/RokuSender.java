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
    private boolean voiceMode;

    public RokuSender(Context context, boolean voiceMode) {
        this.context = context;
        this.voiceMode = voiceMode;
    }

    public String sendKey(String key) {
        String host = PreferenceManager.getDefaultSharedPreferences(context).getString("SEL_DEV_IP", null);
        String result = null;
        if (host == null) {
            if (voiceMode) {
                Toast.makeText(context, context.getResources().getString(R.string.select_roku), Toast.LENGTH_SHORT).show();
            } else {
                result = "1";
            }
        } else {
            CommandTask task = new CommandTask();
            task.execute(new String[]{"http://" + host + ":8060/" + "keypress" + "/" + key});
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
            new CommandTask().execute(new String[]{"http://" + host + ":8060/" + "launch" + "/" + appId});
        }
        return result;
    }

    private class CommandTask extends AsyncTask<String, Void, Integer> {
        private CommandTask() {
        }

        protected Integer doInBackground(String... params) {
            int result;
            try {
                HttpURLConnection httpCon = (HttpURLConnection) new URL(params[0]).openConnection();
                httpCon.setConnectTimeout(2000);
                httpCon.setRequestMethod("POST");
                httpCon.setDoOutput(true);
                result = httpCon.getResponseCode();
            } catch (Exception e) {
                Log.e("QR_ALEXA", "sendCommand", e);
                result = 101;
            }
            if (result == 200 && RokuSender.this.voiceMode) {
                ((MainAct) RokuSender.this.context).waitForInterstitial();
            }
            return new Integer(result);
        }

        protected void onPostExecute(Integer responseCode) {
            if (responseCode.intValue() == 200 || responseCode.intValue() == 202) {
                if (RokuSender.this.voiceMode) {
                    ((MainAct) RokuSender.this.context).showRatingOrAd();
                }
            } else if (RokuSender.this.voiceMode) {
                Toast.makeText(RokuSender.this.context, RokuSender.this.context.getString(R.string.error_roku_msg, new Object[]{responseCode}), Toast.LENGTH_SHORT).show();
            } else {
                ((RemoteMsgService) RokuSender.this.context).showNotification(RokuSender.this.context.getString(R.string.error_roku_az_title), RokuSender.this.context.getString(R.string.error_roku_az_msg), MainAct.class, true);
            }
        }
    }
}
