/*
 * Wraps a numeric billing response code with a readable message built once at construction from
 * AppUtil's text for that code, optionally prefixed by caller detail.
 */
package com.zallezo.clixa.acts.billing;

import com.zallezo.clixa.AppUtil;

public class BillingResult {

    private int response;
    private String message;

    /**
     * A null, empty or all-whitespace extraInfo is ignored; otherwise, for extraInfo "timeout",
     * the message becomes "timeout | " followed by AppUtil's text for the code.
     */
    public BillingResult(int response, String extraInfo) {
        this.response = response;
        if (extraInfo == null || extraInfo.trim().length() == 0) {
            message = new AppUtil().getResponseMessage(response);
        } else {
            message = extraInfo + " | " + new AppUtil().getResponseMessage(response);
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // response code 0 means OK
        return response == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
