/*
 * Robolectric tests for the model event system: a JSALoggedModel backed by default shared
 * preferences, JSAModelProxy layers that forward to it, and listeners taking
 * JSAPropertyChangeEvent. The first test writes a preference through a proxy that is itself
 * wrapped by another proxy. It checks that registration, the lock and events all resolve to the
 * innermost model, and how methods marked with EventMethod are chosen. The second turns logging on
 * and checks the summary the model logs after one log period.
 */
package nz.co.meldavia.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAObjectEvent;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

@RunWith(RobolectricTestRunner.class)
public class JSAModelTest {

    /**
     * Assigning mSharedPreferences gives the model the store that the proxy's preference helpers
     * write to and read from.
     */
    private static class Model extends JSALoggedModel {
        Model() {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        }
    }

    private static class Proxy extends JSAModelProxy {
        Proxy(JSAModel model) {
            super(model);
        }

        /**
         * The third argument names the event, so the test expects an event called "sound" carrying
         * 7, not one called "volume".
         */
        void setVolume(int volume) {
            setSharedPreference("volume", volume, "sound");
        }

        int getVolume() {
            return getIntSharedPreference("volume", 0);
        }

        /**
         * The test expects the first removal to send "volume" with a null value, and a second
         * removal of the now absent key to send nothing.
         */
        void forgetVolume() {
            removeSharedPreference("volume");
        }
    }

    /**
     * Records each generic delivery as name=value and adds a separate entry when the annotated
     * method runs, so the order of both paths shows in one list.
     */
    private static class Listener implements JSAOnEventListener<JSAPropertyChangeEvent> {
        final List<String> mEvents = new ArrayList<String>();

        @Override
        public void onEvent(JSAPropertyChangeEvent event) {
            mEvents.add(event.getPropertyName() + "=" + event.getValue());
        }

        /**
         * Naming "sound" here sends events of that name to this method as well; the expected list
         * shows onEvent runs first, then this method, and events with other names reach onEvent
         * only.
         */
        @JSAModel.EventMethod({ "sound" })
        void onEventSound(JSAPropertyChangeEvent event) {
            mEvents.add("sound method");
        }
    }

    @Test
    public void preferenceWrittenThroughANestedProxyReachesTheModelsListeners() {
        Model model = new Model();
        Proxy proxy = new Proxy(model);
        JSAModelProxy outer = new JSAModelProxy(proxy) { };
        Listener listener = new Listener();
        // Registration through the outer proxy lands on the model, so registering the same
        // listener through the inner proxy returns false as a duplicate.
        assertTrue(outer.registerListener(listener));
        assertFalse(proxy.registerListener(listener));
        assertTrue(model.isListenerRegistered(listener));
        // Both layers must hand out the model's lock, so code locking through any proxy
        // synchronises with the model itself.
        assertEquals(model.getLock(), outer.getLock());

        proxy.setVolume(7);
        assertEquals(7, proxy.getVolume());
        assertEquals("[sound=7, sound method]", listener.mEvents.toString());

        // "other" matches no EventMethod, so it only adds "other=null".
        model.dispatchEvent("other", null);
        proxy.forgetVolume();
        proxy.forgetVolume();
        assertEquals("[sound=7, sound method, other=null, volume=null]", listener.mEvents.toString());

        assertTrue(outer.unregisterListener(listener));
        // With the only listener gone, dispatchEvent returns false.
        assertFalse(model.dispatchEvent("other", null));
        // The set sizes of 1 show that equality of these events ignores the value: two property
        // events with the same name are equal, as are two object events with the same source.
        assertEquals(1, new HashSet<Object>(Arrays.asList(new JSAPropertyChangeEvent("a", 1), new JSAPropertyChangeEvent("a", 2))).size());
        assertEquals(1, new HashSet<Object>(Arrays.asList(new JSAObjectEvent(model, 1), new JSAObjectEvent(model, 2))).size());
    }

    @Test
    public void loggedModelCountsAndLogsDispatches() {
        Model model = new Model();
        // The log timer stays stopped until logging is switched on.
        assertFalse(model.mTimer.isRunning());
        model.registerListener(new Listener());
        model.registerListener(new JSAOnEventListener<JSAPropertyChangeEvent>() {
            @Override
            public void onEvent(JSAPropertyChangeEvent event) {
            }
        });
        model.setLogging(true);
        model.dispatchEvent("a", 1);
        model.dispatchEvent("a", 2);
        // Advancing by one log period lets the timer write its summary. Two dispatches to two
        // listeners give 2 × 2 = 4 onEvent calls, the count the message must report.
        ShadowLooper.idleMainLooper(JSALoggedModel.DEFAULT_LOG_FREQUENCY, java.util.concurrent.TimeUnit.MILLISECONDS);
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            messages.add(item.msg);
        }
        assertTrue(messages.toString(), messages.toString().contains("In 5 seconds, onEvent called 4 times"));
        assertTrue(messages.toString().contains("a : 2"));
    }
}
