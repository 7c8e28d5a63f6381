/*
 * Stand-in for the Facebook Android SDK (a sign-in service that is not rebuilt here): a plain
 * replacement for the members the app calls. See Session for how sign-in behaves.
 */
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
