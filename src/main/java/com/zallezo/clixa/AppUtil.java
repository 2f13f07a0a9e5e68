/*
 * Bundles small helpers used across the app: lazily cached XOR-decoded strings, reading a
 * RESPONSE_CODE extra as an int, building a spinner dialog, mapping numeric result codes to text,
 * and storing the EULA-accepted flag in default shared preferences. The three static text fields
 * act as caches that each getter fills on first use and reuses once they are non-empty. The
 * instance methods keep no state of their own.
 */
package com.zallezo.clixa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class AppUtil {
    private static String urlPart = "";
    private static String xor7Text = "";
    private static String xor3Text = "";

    /**
     * XORs every UTF-16 char with key; running it twice with the same key restores the input, so
     * one routine serves both directions.
     */
    private static String xorDecode(String obfuscated, int key) {
        char[] chars = obfuscated.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char)(chars[i] ^ key);
        }
        return String.valueOf(chars);
    }

    /**
     * The empty-string test is the "not yet decoded" marker for this cache, so decoding repeats on
     * each call until the field holds a non-empty result.
     */
    public static String getXor3Text() {
        if (xor3Text.equals("")) {
            xor3Text = xorDecode("", 3);
        }
        return xor3Text;
    }

    public static String getXor7Text() {
        if (xor7Text.equals("")) {
            xor7Text = xorDecode("", 7);
        }
        return xor7Text;
    }

    public static String getUrlPart() {
        if (urlPart.equals("")) {
            urlPart = xorDecode("",
                    3);
        }
        return urlPart;
    }

    /**
     * Reads RESPONSE_CODE from the intent extras: absent gives 0, an Integer or Long is returned
     * as int, any other type gives -7. getExtras() is null for an intent without extras, which
     * makes this throw.
     */
    public int getResponseCode(Intent data) {
        Object code = data.getExtras().get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        }
        if (code instanceof Integer) {
            return ((Integer) code).intValue();
        }
        if (code instanceof Long) {
            // The Long is narrowed by a cast, so values outside the int range wrap.
            return (int) ((Long) code).longValue();
        }
        return -7;
    }

    /**
     * Same rules as the Intent overload, applied to a bundle directly.
     */
    public int getResponseCode(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        }
        if (code instanceof Integer) {
            return ((Integer) code).intValue();
        }
        if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        }
        return -7;
    }

    /**
     * The dialog is shown at once and cannot be cancelled by the user, so the caller must keep the
     * returned reference and dismiss it.
     */
    public ProgressDialog showProgressDialog(Context context, String title, String msg) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIcon(0);
        progressDialog.setTitle(title);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    public String getServerUrl() {
        return App.getReversedKey() + getUrlPart() + "";
    }

    /**
     * Ids at or below -1000 index the second table by offset, e.g. -1003 gives -1000-(-1003)=3,
     * "-1003:Purchase signature verification failed". Ids 0 to 8 index the first, e.g. 7 gives
     * "7:Item Already Owned". Others fall back: 9 gives "9:Unknown", -1011 gives offset 11, past
     * the 11 entries, so "-1011:Unknown IAB Helper Error".
     */
    public String getResponseMessage(int errorResponseId) {
        String[] res = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned".split("/");
        String[] respIab = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt".split("/");
        return errorResponseId <= -1000 ? (-1000 - errorResponseId < 0 || -1000 - errorResponseId >= respIab.length) ? errorResponseId + ":Unknown IAB Helper Error" : respIab[-1000 - errorResponseId] : (errorResponseId < 0 || errorResponseId >= res.length) ? errorResponseId + ":Unknown" : res[errorResponseId];
    }

    public void dismissDialog(AlertDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void setEulaAccepted(Context context, boolean accepted) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("EULA", accepted);
        // commit() writes synchronously, so isEulaAccepted sees the new value as soon as this
        // returns.
        editor.commit();
    }

    public boolean isEulaAccepted(Context context) {
        // An unset flag reads as false, meaning not accepted.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("EULA", false);
    }
}
