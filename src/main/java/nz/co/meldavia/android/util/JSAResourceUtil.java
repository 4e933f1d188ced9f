package nz.co.meldavia.android.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Resource helpers.
 */
public class JSAResourceUtil {

    /**
     * @return the attribute resolved against the context's theme; its resourceId is 0 when the
     * theme does not define it.
     */
    public static TypedValue resolveThemeAttribute(Context context, int attribute) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attribute, value, true);
        return value;
    }
}
