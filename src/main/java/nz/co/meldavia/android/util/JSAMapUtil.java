/*
 * Keeps a LinkedHashMap bounded: once an insertion pushes the size past the limit set at
 * construction, the eldest entry is dropped, by insertion order or, with lru true, by access
 * order.
 */
package nz.co.meldavia.android.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class JSAMapUtil
{
    public static class FixedLengthMap<K, V> extends LinkedHashMap<K, V>
    {
        private static final long serialVersionUID = 5483099022617807900L;

        protected final int mMaxCapacity;

        public FixedLengthMap(int size)
        {
            super(0, 0.75f, false);
            mMaxCapacity = size;
        }

        public FixedLengthMap(int size, boolean lru)
        {
            super(0, 0.75f, lru);
            mMaxCapacity = size;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
        {
            // Checked after each put. A limit of 0 evicts every new entry at once.
            return size() > mMaxCapacity;
        }
    }
}
