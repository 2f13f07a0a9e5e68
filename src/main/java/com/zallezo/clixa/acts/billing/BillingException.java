/*
 * Checked exception carrying only a message, raised by billing decoding helpers.
 */
package com.zallezo.clixa.acts.billing;

public class BillingException extends Exception {

    public BillingException(String message) {
        super(message);
    }
}
