/*
 * Holds one location fix copied from an Android Location and round-trips it through a
 * comma-separated string. toString writes the five fields, and the String constructor parses them
 * back in the same order.
 */
package com.teltatra.lbs;

import android.location.Location;

/**
 * 一次定位结果。{@link #toString()}是它的存储形式，{@link #LocationInfo(String)}从中读回同一结果。
 */
public final class LocationInfo {
    public final double latitude;
    public final double longitude;
    /** 精度，米 */
    public final float accuracy;
    /** 定位时刻，毫秒 */
    public final long time;
    public final String provider;

    public LocationInfo(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        time = location.getTime();
        provider = location.getProvider();
    }

    /**
     * Reads the form written by toString; throws on anything else.
     */
    public LocationInfo(String info) {
        // The limit of 5 leaves any later commas inside fields[4], so a provider name that
        // contains commas still reads back whole.
        String[] fields = info.split(",", 5);
        latitude = Double.parseDouble(fields[0]);
        longitude = Double.parseDouble(fields[1]);
        accuracy = Float.parseFloat(fields[2]);
        time = Long.parseLong(fields[3]);
        provider = fields[4];
    }

    /**
     * "latitude,longitude,accuracy,time,provider", e.g. "22.54,114.05,12.5,1700000000000,gps".
     */
    @Override
    public String toString() {
        return latitude + "," + longitude + "," + accuracy + "," + time + "," + provider;
    }
}
