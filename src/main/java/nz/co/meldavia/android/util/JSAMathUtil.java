/*
 * Converts between degrees and radians, so 180 degrees gives π and π gives 180 degrees.
 */
package nz.co.meldavia.android.util;

/**
 * Angle conversions.
 */
public class JSAMathUtil {

    public static double toRadians(double degrees) {
        return degrees * Math.PI / 180d;
    }

    public static double toDegrees(double radians) {
        return radians * 180d / Math.PI;
    }
}
