/*
 * Tells whether a class is a whole-number or floating-point type, boxed or primitive.
 */
package nz.co.meldavia.android.util;

/**
 * Number type helpers.
 */
public class JSAIntegerUtil {

    public static boolean isInteger(Class<?> cls) {
        // Covers int, long, short and byte; char and the floating-point types give false.
        return cls.equals(Integer.class) || cls.equals(int.class) || cls.equals(Long.class) || cls.equals(long.class)
                || cls.equals(Short.class) || cls.equals(short.class) || cls.equals(Byte.class) || cls.equals(byte.class);
    }

    public static boolean isFloatingPoint(Class<?> cls) {
        return cls.equals(Float.class) || cls.equals(float.class) || cls.equals(Double.class) || cls.equals(double.class);
    }
}
