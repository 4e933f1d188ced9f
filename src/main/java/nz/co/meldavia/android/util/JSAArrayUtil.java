/*
 * Static helpers that convert, search, join and rewrite arrays and lists. map and find take small
 * callback interfaces, and contains and removeDuplicatesInPlace compare items by equals.
 */
package nz.co.meldavia.android.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Array and list helpers.
 */
public class JSAArrayUtil {

    public interface MapFunction<T, R> {
        R map(T item);
    }

    public interface FindFunction<T> {
        boolean matches(T item);
    }

    public static <T> ArrayList<T> toArrayList(T[] array) {
        return new ArrayList<T>(Arrays.asList(array));
    }

    public static String join(Object[] items, String separator) {
        return join(Arrays.asList(items), separator);
    }

    public static String join(List<?> items, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            // The separator goes before every item but the first, so ["a","b","c"] with "," gives
            // "a,b,c". An empty list gives "", and null items appear as "null".
            builder.append(i == 0 ? "" : separator).append(items.get(i));
        }
        return builder.toString();
    }

    public static <T, R> List<R> map(List<T> list, MapFunction<T, R> function) {
        List<R> result = new ArrayList<R>(list.size());
        for (T item : list) {
            result.add(function.map(item));
        }
        return result;
    }

    /**
     * @return the first item that matches, or null when none does.
     */
    public static <T> T find(List<T> list, FindFunction<T> function) {
        for (T item : list) {
            if (function.matches(item)) {
                return item;
            }
        }
        // Null is also the result when the matching item is itself null.
        return null;
    }

    public static <T> boolean contains(T[] array, T value) {
        for (T item : array) {
            // Null-safe, so a null value matches a null element.
            if (JSAObjectUtil.equals(item, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the first of each set of equal items, in their order.
     */
    public static <T> void removeDuplicatesInPlace(List<T> list) {
        // LinkedHashSet keeps only the first occurrence of each item, in order, so [b, a, b, c, a]
        // becomes [b, a, c]; the list must support clear and addAll.
        List<T> unique = new ArrayList<T>(new LinkedHashSet<T>(list));
        list.clear();
        list.addAll(unique);
    }

    /**
     * Inserts count copies of value at index.
     */
    public static <T> List<T> add(List<T> list, T value, int index, int count) {
        // Throws IllegalArgumentException for a negative count; the list passed in is changed and
        // then returned.
        list.addAll(index, Collections.nCopies(count, value));
        return list;
    }

    public static int[] toPrimitiveInt(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            // Unboxing throws NullPointerException on a null element.
            result[i] = list.get(i);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(List<T> list, Class<T> cls) {
        // The new array has exactly the list's size, so toArray fills it and returns an array of
        // the given runtime class.
        return list.toArray((T[]) Array.newInstance(cls, list.size()));
    }
}
