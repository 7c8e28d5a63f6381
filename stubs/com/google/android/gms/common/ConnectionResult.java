/*
 * Stand-in for Google Play services (com.google.android.gms.common, not served): services are
 * always reported present.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
