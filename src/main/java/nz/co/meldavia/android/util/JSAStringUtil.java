package nz.co.meldavia.android.util;

/**
 * String helpers.
 */
public class JSAStringUtil {

    /**
     * Decodes a string to a String, number or boolean of the given class.
     *
     * @return the value, or null for any other class.
     */
    public static Object decodeString(String value, Class<?> cls) {
        if (cls.equals(String.class)) { return value; }
        if (cls.equals(Integer.class) || cls.equals(int.class)) { return Integer.valueOf(value); }
        if (cls.equals(Long.class) || cls.equals(long.class)) { return Long.valueOf(value); }
        if (cls.equals(Short.class) || cls.equals(short.class)) { return Short.valueOf(value); }
        if (cls.equals(Byte.class) || cls.equals(byte.class)) { return Byte.valueOf(value); }
        if (cls.equals(Float.class) || cls.equals(float.class)) { return Float.valueOf(value); }
        if (cls.equals(Double.class) || cls.equals(double.class)) { return Double.valueOf(value); }
        if (JSABooleanUtil.isBoolean(cls)) { return Boolean.valueOf(value); }
        return null;
    }
}
