/*
 * Stand-in for Login with Amazon's AuthorizeResult (a sign-in service: not rebuilt).
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
}
