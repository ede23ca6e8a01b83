/*
 * Stand-in for Google Play Services' ConnectionResult, which no registry serves: its SUCCESS code.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
