/*
 * True for both the boxed Boolean class and the primitive boolean type.
 */
package nz.co.meldavia.android.util;

/**
 * Boolean type helpers.
 */
public class JSABooleanUtil {

    public static boolean isBoolean(Class<?> cls) {
        return cls.equals(Boolean.class) || cls.equals(boolean.class);
    }
}
