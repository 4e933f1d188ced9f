/*
 * Stand-in for the Google Maps add-on's GeoPoint, which no registry serves. It is on the test and
 * start class path only, so that JSALocationUtil, which reaches GeoPoint by reflection, has one to
 * build and read. The app does not ship it.
 */
package com.google.android.maps;

/**
 * A point on the earth, in millionths of a degree.
 */
public class GeoPoint {

    private final int mLatitudeE6;
    private final int mLongitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    public int getLongitudeE6() {
        return mLongitudeE6;
    }
}
