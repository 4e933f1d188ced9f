package nz.co.meldavia.android.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Object and reflection helpers.
 */
public class JSAObjectUtil {

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return the method declared on the class or its nearest superclass, or null when none has it.
     */
    public static Method getDeclaredOrInheritedMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        return null;
    }

    /**
     * @return the fields of the class and all its superclasses, superclass fields first.
     */
    public static List<Field> getDeclaredAndInheritedFields(Class<?> cls) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            fields.addAll(0, Arrays.asList(c.getDeclaredFields()));
        }
        return fields;
    }
}
