/*
 * Stand-in for Google Play services' ConnectionResult (a device service that can't be had here):
 * only the constant the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
