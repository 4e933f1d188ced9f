package nz.co.meldavia.android.location;

import java.io.Serializable;

import nz.co.meldavia.android.util.JSALocationUtil;

/**
 * Lightweight implementation for storing and manipulating pairs of latitude and longitude points to define a geographic
 * boundary.
 */
public class JSAGeoBounds implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable; change it only when the field layout
     * changes incompatibly.
     */
    private static final long serialVersionUID = 615499158186868312L;

    /** Western longitude. */
    protected double mWest;

    /** Northern latitude. */
    protected double mNorth;

    /** Eastern longitude. */
    protected double mEast;

    /** Southern latitude. */
    protected double mSouth;

    /**
     * Create a new bounds with the provided values.
     * @param west Western longitudinal boundary.
     * @param north Northern latitudinal boundary.
     * @param east Eastern longitudinal boundary.
     * @param south Southern latitudinal boundary.
     */
    public JSAGeoBounds (double west, double north, double east, double south) {
        mWest = west;
        mNorth = north;
        mEast = east;
        mSouth = south;
    }

    /**
     * Create a new bounds such that the center point is in the center.
     * @param center Center point.
     * @param latitudeSpan The latitude span of the bounds.
     * @param longitudeSpan The longitude span of the bounds.
     */
    public JSAGeoBounds (Object center, double latitudeSpan, double longitudeSpan) {
        // Half spans are turned into distances and projected from the center along bearings in
        // radians: 0 north, PI/2 east, PI south, 3PI/2 west. The longitudinal distance depends on
        // the center latitude. Only the latitudes go through boundLatitude; longitudes are stored
        // as returned.
        double centerLatitude = JSALocationUtil.getGeoPointLatitude (center);
        double halfLatitudeSpan = latitudeSpan / 2.0;
        double halfLongitudeSpan = longitudeSpan / 2.0;
        double distanceLatitude = JSALocationUtil.degreeToDistanceLatitude (halfLatitudeSpan);
        double distanceLongitude = JSALocationUtil.degreeToDistanceLongitude (halfLongitudeSpan, centerLatitude);

        mWest =
                        JSALocationUtil.getGeoPointLongitude (
                                        JSALocationUtil.distanceBearingOffsetPoint (center, distanceLongitude, Math.PI * 1.5d));
        mNorth =
                        JSALocationUtil.boundLatitude (JSALocationUtil.getGeoPointLatitude (JSALocationUtil.distanceBearingOffsetPoint (
                                        center,
                                        distanceLatitude,
                                        0.0d)));
        mEast =
                        JSALocationUtil.getGeoPointLongitude (
                                        JSALocationUtil.distanceBearingOffsetPoint (center, distanceLongitude, Math.PI * 0.5d));
        mSouth =
                        JSALocationUtil.boundLatitude (JSALocationUtil.getGeoPointLatitude (JSALocationUtil.distanceBearingOffsetPoint (
                                        center,
                                        distanceLatitude,
                                        Math.PI)));
    }

    /**
     * Create a new bounds such that the center point is in the center.
     * @param center Center point.
     * @param latitudeSpanE6 The latitude span of the bounds in E6 format.
     * @param longitudeSpanE6 The longitude span of the bounds in E6 format.
     */
    public JSAGeoBounds (Object center, int latitudeSpanE6, int longitudeSpanE6) {
        // Same steps as the degree constructor, after converting the E6 spans to degrees.
        double centerLatitude = JSALocationUtil.getGeoPointLatitude (center);
        double halfLatitudeSpan = JSALocationUtil.toDegrees (latitudeSpanE6) / 2.0;
        double halfLongitudeSpan = JSALocationUtil.toDegrees (longitudeSpanE6) / 2.0;
        double distanceLatitude = JSALocationUtil.degreeToDistanceLatitude (halfLatitudeSpan);
        double distanceLongitude = JSALocationUtil.degreeToDistanceLongitude (halfLongitudeSpan, centerLatitude);

        mWest =
                        JSALocationUtil.getGeoPointLongitude (
                                        JSALocationUtil.distanceBearingOffsetPoint (center, distanceLongitude, Math.PI * 1.5d));
        mNorth =
                        JSALocationUtil.boundLatitude (JSALocationUtil.getGeoPointLatitude (JSALocationUtil.distanceBearingOffsetPoint (
                                        center,
                                        distanceLatitude,
                                        0.0d)));
        mEast =
                        JSALocationUtil.getGeoPointLongitude (
                                        JSALocationUtil.distanceBearingOffsetPoint (center, distanceLongitude, Math.PI * 0.5d));
        mSouth =
                        JSALocationUtil.boundLatitude (JSALocationUtil.getGeoPointLatitude (JSALocationUtil.distanceBearingOffsetPoint (
                                        center,
                                        distanceLatitude,
                                        Math.PI)));
    }

    /**
     * @return The center point of the bounds.
     */
    public Object getCenter () {
        // Center longitude is west plus half the span, not the mean of west and east, so it holds
        // across the antimeridian. For example, west 170 and east -170 give span 20 and center
        // 180.
        return JSALocationUtil.newGeoPoint ((mNorth + mSouth) / 2.0d, mWest + (getLongitudeSpan () / 2.0d));
    }

    /**
     * @return The north center point of the bounds.
     */
    public Object getNorthCenterPoint () {
        double longitude = JSALocationUtil.getGeoPointLongitude (getCenter ());
        return JSALocationUtil.newGeoPoint (mNorth, longitude);
    }

    /**
     * @return The west center point of the bounds.
     */
    public Object getWestCenterPoint () {
        double latitude = JSALocationUtil.getGeoPointLatitude (getCenter ());
        return JSALocationUtil.newGeoPoint (latitude, mWest);
    }

    /**
     * @return The south center point of the bounds.
     */
    public Object getSouthCenterPoint () {
        double longitude = JSALocationUtil.getGeoPointLongitude (getCenter ());
        return JSALocationUtil.newGeoPoint (mSouth, longitude);
    }

    /**
     * @return The east center point of the bounds.
     */
    public Object getEastCenterPoint () {
        double latitude = JSALocationUtil.getGeoPointLatitude (getCenter ());
        return JSALocationUtil.newGeoPoint (latitude, mEast);
    }

    /**
     * @return The latitudinal span of the bounds.
     */
    public double getLatitudeSpan () {
        return Math.abs (mNorth - mSouth);
    }

    /**
     * @return The latitudinal span of the bounds in E6 format.
     */
    public int getLatitudeSpanE6 () {
        return JSALocationUtil.toE6 (getLatitudeSpan ());
    }

    /**
     * @return The longitudinal span of the bounds.
     */
    public double getLongitudeSpan () {
        // Works on a clone because boundLongitudes mutates its receiver. When wrapping, west 170
        // and east -170 give (180 - 170) + (-170 + 180) = 20.
        JSAGeoBounds bounds = clone ().boundLongitudes ();
        return bounds.crossesAntimeridian () ?
                        Math.abs (180d - bounds.mWest) + Math.abs (bounds.mEast + 180d) :
                            Math.abs (bounds.mWest - bounds.mEast);
    }

    /**
     * @return The longitudinal span of the bounds in E6 format.
     */
    public int getLongitudeSpanE6 () {
        return JSALocationUtil.toE6 (getLongitudeSpan ());
    }

    /**
     * @return The western longitude of the bounds.
     */
    public double getWest () {
        return mWest;
    }

    /**
     * @return The northern latitude of the bounds.
     */
    public double getNorth () {
        return mNorth;
    }

    /**
     * @return The eastern longitude of the bounds.
     */
    public double getEast () {
        return mEast;
    }

    /**
     * @return The southern latitude of the bounds.
     */
    public double getSouth () {
        return mSouth;
    }

    /**
     * Tests whether a point lies inside the bounds, edges included. The point's longitude is
     * bounded the same way as the bounds' longitudes before comparing.
     */
    public boolean contains (Object point) {
        boolean result = false;

        double latitude = JSALocationUtil.getGeoPointLatitude (point);

        if (! ((latitude > mNorth) || (latitude < mSouth))) {
            double longitude = JSALocationUtil.boundLongitude (JSALocationUtil.getGeoPointLongitude (point));
            JSAGeoBounds bounds = clone ().boundLongitudes ();

            // When the bounds wrap, inside means east of west or west of east, hence OR instead of
            // AND.
            if (bounds.crossesAntimeridian ()) {
                if (longitude >= bounds.mWest || longitude <= bounds.mEast) {
                    result = true;
                }
            }
            else {
                if (longitude >= bounds.mWest && longitude <= bounds.mEast) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Mutates this instance and returns it for chaining. Code that must keep the raw values calls
     * it on a clone.
     */
    public JSAGeoBounds boundLongitudes () {
        mEast = JSALocationUtil.boundLongitude (mEast);
        mWest = JSALocationUtil.boundLongitude (mWest);
        return this;
    }

    /**
     * After bounding, an east value below the west value means the box wraps past 180.
     */
    public boolean crossesAntimeridian () {
        JSAGeoBounds bounds = clone ().boundLongitudes ();
        return bounds.mEast < bounds.mWest;
    }

    /**
     * Scales the bounds by a factor.
     * @param factor The factor by which to scale.
     * @return this.
     */
    public JSAGeoBounds scale (double factor) {
        // Rebuilds around the same center with both spans multiplied by factor, then copies the
        // result into this. Factor 2 doubles both spans and 0.5 halves them. The new latitudes
        // pass through boundLatitude.
        fill (new JSAGeoBounds (getCenter (), getLatitudeSpan () * factor, getLongitudeSpan () * factor));
        return this;
    }

    /**
     * Bounds objects are considered equal if their latitudes and longitudes match.
     */
    @Override
    public boolean equals (Object object) {
        boolean result = false;

        // Exact double comparison with no tolerance, so values that differ only by rounding are
        // unequal.
        if ((object != null) && (object instanceof JSAGeoBounds)) {
            JSAGeoBounds bounds = (JSAGeoBounds) object;
            if ((mWest == bounds.mWest) && (mNorth == bounds.mNorth) && (mEast == bounds.mEast) && (mSouth == bounds.mSouth)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Equal bounds give equal hash codes; adding 0.0 turns -0.0, which equals 0.0, into 0.0.
     */
    @Override
    public int hashCode () {
        return java.util.Arrays.hashCode (new double[] { mWest + 0.0, mNorth + 0.0, mEast + 0.0, mSouth + 0.0 });
    }

    /**
     * Sets the latitude and longitude values of this instance with those of another.
     * @param bounds The bounds to pull the latitude and longitude values from.
     */
    public void fill (JSAGeoBounds bounds) {
        // Null is rejected rather than leaving this instance partly unchanged.
        if (bounds == null) {
            throw new IllegalArgumentException ();
        }

        this.mNorth = bounds.mNorth;
        this.mSouth = bounds.mSouth;
        this.mEast = bounds.mEast;
        this.mWest = bounds.mWest;
    }

    @Override
    public JSAGeoBounds clone () {
        // Independent copy, so mutating calls such as boundLongitudes on it leave this instance
        // untouched.
        return new JSAGeoBounds (mWest, mNorth, mEast, mSouth);
    }

    @Override
    public String toString () {
        return ("(" + mWest + "," + mNorth + "," + mEast + "," + mSouth + ")");
    }

}
