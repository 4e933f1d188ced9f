package nz.co.meldavia.android.util;

/**
 * Tab helpers.
 */
public class JSATabManagerUtil {

    /**
     * The listener that proxied action bar tab listeners pass tab events on to.
     */
    public interface ActionBarTabListener {
    }
}
