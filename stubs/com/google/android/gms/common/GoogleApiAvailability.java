/*
 * Stand-in for the vendor's Play services availability check, which can't be had on this host.
 * Play services always count as available. Only the members this project calls.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    /** The vendor's result code for "available". */
    private static final int SUCCESS = 0;
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }
}
