/*
 * Decodes Base64 with Android's default flags and turns malformed input into a BillingException
 * that carries the decoder's message.
 */
package com.zallezo.clixa.acts.billing;

import android.util.Base64;

public class Base64Decoder {

    public static byte[] decode(String s) throws BillingException {
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new BillingException("Bad Base64 input: " + e.getMessage());
        }
    }
}
