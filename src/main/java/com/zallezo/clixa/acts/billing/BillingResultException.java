/*
 * Checked exception type for billing failures, declared without a message or cause constructor.
 */
package com.zallezo.clixa.acts.billing;

public class BillingResultException extends Exception {

    public BillingResult getResult() {
        throw null;
    }
}
