package nz.co.meldavia.android.util;

import android.location.Location;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import nz.co.meldavia.android.location.JSAGeoBounds;

/**
 * Static helpers. GeoPoint values are handled as Object and reached through reflection, so this
 * class has no compile-time dependency on the maps library.
 */
public class JSALocationUtil
{
    /**
     * Mean earth radius used by the spherical formulas below. Distances passed in and out are in
     * km.
     */
    public static final double EARTH_RADIUS_KM = 6371;
    /**
     * Km per degree of latitude, treated as constant: 0.5 degrees gives 55.566 km.
     */
    public static final double LATITUDE_DISTANCE_KM = 111.132;

    // --------------------------------------------------------------------------------------------
    // convert to E6 format
    // --------------------------------------------------------------------------------------------

    public static int toE6(double value)
    {
        // The cast truncates toward zero: 12.3456789 gives 12345678, and -0.0000015 gives -1. Plus
        // or minus 180 degrees is 180000000, well inside int range.
        return (int) (value * 1E6);
    }

    public static double toDegrees(int valueE6)
    {
        return valueE6 / 1E6;
    }

    public static Object newGeoPoint(Location location)
    {
        return newGeoPoint(location.getLatitude(), location.getLongitude());
    }

    /**
     * Returns null when the GeoPoint class cannot be loaded or constructed, so callers must allow
     * for a null result.
     */
    public static Object newGeoPoint(double latitude, double longitude)
    {
        Object geoPoint = null;
        try
        {
            Class<?> geoPointClass = Class.forName("com.google.android.maps.GeoPoint");
            Constructor<?> constructor = geoPointClass.getConstructor( int.class, int.class );
            geoPoint = constructor.newInstance(toE6(latitude), toE6(longitude));
        }
        catch(Exception e)
        {
            // maps library unavailable: return null
        }
        return geoPoint;
    }

    public static double getGeoPointLatitude(Object geoPoint)
    {
        // Any failure, including a null argument or an object of another class, yields 0, which
        // cannot be told apart from the equator.
        double latitude = 0;
        try
        {
            Class<?> geoPointClass = geoPoint.getClass();
            // getDeclaredMethod sees only methods declared on the runtime class itself, not
            // inherited ones.
            Method method = geoPointClass.getDeclaredMethod("getLatitudeE6");
            int latitudeE6 = (Integer) method.invoke(geoPoint);
            latitude = toDegrees(latitudeE6);
        }
        catch(Exception e)
        {
            // not a GeoPoint: return 0
        }
        return latitude;
    }

    public static double getGeoPointLongitude(Object geoPoint)
    {
        double longitude = 0;
        try
        {
            Class<?> geoPointClass = geoPoint.getClass();
            Method method = geoPointClass.getDeclaredMethod("getLongitudeE6");
            int longitudeE6 = (Integer) method.invoke(geoPoint);
            longitude = toDegrees(longitudeE6);
        }
        catch(Exception e)
        {
            // not a GeoPoint: return 0
        }
        return longitude;
    }

    // --------------------------------------------------------------------------------------------
    // distance -> meridian, radius
    // --------------------------------------------------------------------------------------------

    /**
     * Radius of meridian has constant length. 
     * 
     * @param latitudeDegree degrees of latitude
     * @return distance in km
     */
    public static double degreeToDistanceLatitude(final double latitudeDegree)
    {
        return LATITUDE_DISTANCE_KM * latitudeDegree;
    }

    /**
     * Radius of parallel (latitude) depends on the latitude. Circumference of a parallel decreases with the 
     * degree of latitude by a factor of cos(latitude), so the distance is
     * EARTH_RADIUS_KM * cos(latitude) * longitudeDegree in radians.
     * 
     * @param longitudeDegree degrees of longitude
     * @param latitude latitude in degrees
     * @return distance in km
     */
    public static double degreeToDistanceLongitude(final double longitudeDegree, final double latitude)
    {
        // convert latitude to radians and the degree span to km
        double latitudeRad = latitude * Math.PI / 180.0;
        // Example: 1 degree at latitude 60 gives 6371 * 1 * 0.5 * pi / 180, about 55.6 km. At the
        // poles the result is about 0.
        return EARTH_RADIUS_KM * longitudeDegree * Math.cos(latitudeRad) * Math.PI / 180.0;
    }

    /**
     * Returns the point reached from geoPoint after distanceKm along the given bearing.
     * 
     * @param geoPoint start point
     * @param distanceKm distance in km
     * @param bearingRad bearing in radians
     * @return GeoPoint
     */
    public static Object distanceBearingOffsetPoint(Object geoPoint, final double distanceKm, final double bearingRad)
    {
        // convert degree to radians
        double latRad = JSAMathUtil.toRadians(getGeoPointLatitude(geoPoint));
        // A start point that is not a GeoPoint reads as 0, 0 here and is not rejected.
        double lonRad = JSAMathUtil.toRadians(getGeoPointLongitude(geoPoint));

        // calculate
        double latResRad = Math.asin(
                Math.sin(latRad) * 
                Math.cos(distanceKm / EARTH_RADIUS_KM) +
                Math.cos(latRad) * 
                Math.sin(distanceKm / EARTH_RADIUS_KM) * 
                Math.cos(bearingRad)
        );
        // distanceKm / EARTH_RADIUS_KM is the angular distance in radians. A bearing of 0 points
        // north and pi/2 points east.
        double lonResRad = lonRad + Math.atan2(
                Math.sin(bearingRad) * 
                Math.sin(distanceKm / EARTH_RADIUS_KM) * 
                Math.cos(latRad), 
                Math.cos(distanceKm / EARTH_RADIUS_KM) - 
                Math.sin(latRad) * 
                Math.sin(latResRad)
        );

        // convert radians to degree
        double latResDegree = JSAMathUtil.toDegrees(latResRad);
        double longResDegree = JSAMathUtil.toDegrees(lonResRad);

        // result
        // May be null if newGeoPoint cannot create the result.
        return newGeoPoint(latResDegree, longResDegree);
    }

    /**
     * This method calculates the distance between two geopoints. 
     * Distance unit is meters.
     * 
     * @param geoPoint1 first point
     * @param geoPoint2 second point
     * @return double
     */
    public static double distance(Object geoPoint1, Object geoPoint2)
    {
        // With a one-element array, Location.distanceBetween fills in only the distance in meters.
        // Bearings would need a longer array.
        float[] results = new float[1];
        Location.distanceBetween
        ( 
                getGeoPointLatitude(geoPoint1), 
                getGeoPointLongitude(geoPoint1), 
                getGeoPointLatitude(geoPoint2), 
                getGeoPointLongitude(geoPoint2), 
                results 
        );
        return results[0];
    }

    /**
     * This method bounds a latitude to the interval [-90 : 90]
     * 
     * @param latitude latitude in degrees
     * @return bounded value
     */
    public static double boundLatitude(double latitude)
    {
        if (latitude < -90)
        {
            latitude = -90;
        }
        else if (latitude > 90)
        {
            latitude = 90;
        }
        return latitude;
    }

    /**
     * This method wraps a longitude into the interval (-180 : 180]
     * 
     * @param longitude longitude in degrees
     * @return bounded value
     */
    public static double boundLongitude(double longitude)
    {
        // The result lies in (-180, 180]: 540 gives 180, -540 gives 180, and -360 gives 0. Values
        // within one turn of the range skip the modulo and are shifted once.
        if (longitude > 180 || longitude <= -180)
        {
            if (longitude > 360)
            {
                longitude %= 360;
            }

            if (longitude < -360)
            {
                longitude = -(-longitude % 360);
            }

            if (longitude > 180 || longitude <= -180)
            {
                if (longitude > 180)
                {
                    longitude -= 360;
                }
                else
                {
                    longitude += 360;
                }
            }
        }
        return longitude;
    }

    /**
     * Returns null if the GeoPoint list has less than 2 items
     * @param geoPoints points to bound
     * @return JSAGeoBounds
     */
    public static JSAGeoBounds getGeoPointBounds( List<? extends Object> geoPoints )
    {
        // A null list or one with fewer than two points returns null. When the longitude span is
        // 180 degrees or more, the bounds are built with minLon and maxLon swapped.
        if( geoPoints == null || geoPoints.size() < 2 )
        {
            return null;
        }

        // Each bound starts at the opposite extreme so the first point replaces all four.
        double minLat=90;
        double maxLat=-90;
        double minLon=180;
        double maxLon=-180;

        // An element that is not a GeoPoint reads as 0, 0 and still widens the bounds.
        for( Object geoPoint : geoPoints )
        {
            double lat = getGeoPointLatitude(geoPoint);
            double lon = getGeoPointLongitude(geoPoint);

            if(lat   < minLat ) minLat=lat;
            if(lat   > maxLat ) maxLat=lat;
            if(lon   < minLon ) minLon=lon;
            if(lon   > maxLon ) maxLon=lon;
        }

        // this is where there is no east-west plane wrap around
        return ( Math.abs( maxLon - minLon ) < 180 ) ? new JSAGeoBounds( minLon, maxLat, maxLon, minLat  )
                                                     : new JSAGeoBounds( maxLon, maxLat, minLon, minLat  );
    }

    /** 
     * Returns the better of two location fixes (default to newLocation)
     * 
     * @param oldLocation previous fix
     * @param newLocation new fix
     * @return the better location
     */
    public static Location betterLocation(Location oldLocation, Location newLocation)
    {
        Location betterLocation = null;

        // If both fixes are null the result is null. If only one is null, the other is returned.
        if (oldLocation == null) 
        {
            betterLocation = newLocation;
        }
        else 
        {
            if (newLocation == null)
            {
                betterLocation = oldLocation;
            }
            else 
            {
                // Check whether the new location fix is newer or older (two minutes threshold)
                long timeDelta = newLocation.getTime() - oldLocation.getTime();
                // Times are in milliseconds, and 120000 is two minutes. A fix more than two
                // minutes newer always wins, and one more than two minutes older always loses,
                // whatever the accuracy.
                boolean isSignificantlyNewer = timeDelta > 120000L;
                boolean isSignificantlyOlder = timeDelta < -120000L;
                boolean isNewer = timeDelta > 0;

                if (isSignificantlyNewer) 
                {
                    betterLocation = newLocation;
                }
                else if (isSignificantlyOlder)
                {
                    betterLocation = oldLocation;
                }
                else
                {
                    // Check whether the new location fix is more or less accurate
                    int accuracyDelta = (int)(newLocation.getAccuracy() - oldLocation.getAccuracy());
                    // The int cast truncates the accuracy difference in meters, so fixes less than
                    // 1 m apart count as equally accurate. 200 m is the most a newer fix from the
                    // same provider may be worse by.
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                    // Check if the old and new location are from the same provider
                    boolean isFromSameProvider = JSAObjectUtil.equals(newLocation.getProvider(),
                            oldLocation.getProvider());
                    // Within two minutes, a more accurate fix wins. A newer fix wins if it is not
                    // less accurate, or if it comes from the same provider and is at most 200 m
                    // less accurate. Otherwise the old fix is kept, including when the timestamps
                    // and accuracies are equal.
                    if (isMoreAccurate
                            || (isNewer && !isLessAccurate) 
                            || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider))
                    {
                        betterLocation = newLocation;
                    }
                    else
                    {
                        betterLocation = oldLocation;
                    }
                }
            }
        }
        return betterLocation;
    }
}
