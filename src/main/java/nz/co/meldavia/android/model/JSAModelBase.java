/*
 * Keeps a model's property listeners and its shared preferences, and turns each preference write
 * into a property-change event. Every setSharedPreference overload ends in one of five
 * four-argument forms that commit the value and then call dispatchEvent. dispatchEvent builds a
 * JSAPropertyChangeEvent only when a listener is registered. Registering, querying and
 * unregistering pass straight to the composite listener made once in the constructor. Getters read
 * the same preferences without dispatching, and a removal dispatches a null value under the key.
 */
package nz.co.meldavia.android.model;

import android.content.SharedPreferences;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * Keeps the model's listeners and its shared preferences. Every preference write is followed by
 * a property-change event, named by the property given or else by the key.
 */
public abstract class JSAModelBase implements JSAICompositeEventListener<JSAPropertyChangeEvent> {

    /**
     * Set once in the constructor and never replaced, so every registration and every event goes
     * through the same composite.
     */
    protected final JSACompositeEventListener<JSAPropertyChangeEvent> mListener;

    /**
     * The preferences the application model configures; read by getSharedPreferences.
     */
    protected SharedPreferences mSharedPreferences;

    /**
     * Private and final, so each model keeps exactly one lock object for its whole life.
     */
    private final Object mLock = new Object();

    public JSAModelBase() {
        // constructEventListener can be overridden; an override runs here before the subclass's
        // own field initialisers, so it must not depend on them.
        mListener = constructEventListener();
    }

    protected JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener() {
        return new JSACompositeEventListener<JSAPropertyChangeEvent>();
    }

    protected JSACompositeEventListener<JSAPropertyChangeEvent> getEventListener() {
        return mListener;
    }

    public Object getLock() {
        // None of the methods shown synchronize on this object; it is handed out so that callers
        // can share one lock per model.
        return mLock;
    }

    /**
     * @return false when no listener was registered to receive the event.
     */
    public boolean dispatchEvent(String property, Object value) {
        // Skips building the event when nobody listens; the value arrives already boxed by the
        // calling setter, so an int 3 comes in as Integer 3.
        if (!getEventListener().getRegisteredListeners().isEmpty()) {
            getEventListener().onEvent(new JSAPropertyChangeEvent(property, value));
            // True means only that the event was handed to the composite, not that any listener
            // acted on it.
            return true;
        }
        return false;
    }

    @Override
    public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return getEventListener().registerListener(listener);
    }

    @Override
    public boolean isListenerRegistered(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return getEventListener().isListenerRegistered(listener);
    }

    @Override
    public boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return getEventListener().unregisterListener(listener);
    }

    protected SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    /**
     * Overloads without a property name dispatch under the key itself, so
     * setSharedPreference("volume", 3) fires property "volume" with value 3. Overloads without a
     * preferences argument use getSharedPreferences(), which is null until a subclass sets
     * mSharedPreferences.
     */
    protected void setSharedPreference(String key, boolean value) { setSharedPreference(getSharedPreferences(), key, value, key); }
    protected void setSharedPreference(String key, boolean value, String property) { setSharedPreference(getSharedPreferences(), key, value, property); }
    protected void setSharedPreference(SharedPreferences preferences, String key, boolean value) { setSharedPreference(preferences, key, value, key); }
    protected void setSharedPreference(SharedPreferences preferences, String key, boolean value, String property) {
        // commit() writes synchronously, so a listener that reads the preferences when the event
        // arrives sees the new value.
        preferences.edit().putBoolean(key, value).commit();
        dispatchEvent(property, value);
    }

    protected void setSharedPreference(String key, float value) { setSharedPreference(getSharedPreferences(), key, value, key); }
    protected void setSharedPreference(String key, float value, String property) { setSharedPreference(getSharedPreferences(), key, value, property); }
    protected void setSharedPreference(SharedPreferences preferences, String key, float value) { setSharedPreference(preferences, key, value, key); }
    protected void setSharedPreference(SharedPreferences preferences, String key, float value, String property) {
        preferences.edit().putFloat(key, value).commit();
        dispatchEvent(property, value);
    }

    protected void setSharedPreference(String key, int value) { setSharedPreference(getSharedPreferences(), key, value, key); }
    protected void setSharedPreference(String key, int value, String property) { setSharedPreference(getSharedPreferences(), key, value, property); }
    protected void setSharedPreference(SharedPreferences preferences, String key, int value) { setSharedPreference(preferences, key, value, key); }
    protected void setSharedPreference(SharedPreferences preferences, String key, int value, String property) {
        preferences.edit().putInt(key, value).commit();
        dispatchEvent(property, value);
    }

    protected void setSharedPreference(String key, long value) { setSharedPreference(getSharedPreferences(), key, value, key); }
    protected void setSharedPreference(String key, long value, String property) { setSharedPreference(getSharedPreferences(), key, value, property); }
    protected void setSharedPreference(SharedPreferences preferences, String key, long value) { setSharedPreference(preferences, key, value, key); }
    protected void setSharedPreference(SharedPreferences preferences, String key, long value, String property) {
        preferences.edit().putLong(key, value).commit();
        dispatchEvent(property, value);
    }

    protected void setSharedPreference(String key, String value) { setSharedPreference(getSharedPreferences(), key, value, key); }
    protected void setSharedPreference(String key, String value, String property) { setSharedPreference(getSharedPreferences(), key, value, property); }
    protected void setSharedPreference(SharedPreferences preferences, String key, String value) { setSharedPreference(preferences, key, value, key); }
    protected void setSharedPreference(SharedPreferences preferences, String key, String value, String property) {
        preferences.edit().putString(key, value).commit();
        dispatchEvent(property, value);
    }

    protected boolean getBooleanSharedPreference(String key, boolean defaultValue) { return getBooleanSharedPreference(getSharedPreferences(), key, defaultValue); }
    /**
     * SharedPreferences throws ClassCastException when the key holds a value of another type, so
     * each key must be read with the getter that matches the setter that wrote it.
     */
    protected boolean getBooleanSharedPreference(SharedPreferences preferences, String key, boolean defaultValue) { return preferences.getBoolean(key, defaultValue); }

    protected float getFloatSharedPreference(String key, float defaultValue) { return getFloatSharedPreference(getSharedPreferences(), key, defaultValue); }
    protected float getFloatSharedPreference(SharedPreferences preferences, String key, float defaultValue) { return preferences.getFloat(key, defaultValue); }

    protected int getIntSharedPreference(String key, int defaultValue) { return getIntSharedPreference(getSharedPreferences(), key, defaultValue); }
    protected int getIntSharedPreference(SharedPreferences preferences, String key, int defaultValue) { return preferences.getInt(key, defaultValue); }

    protected long getLongSharedPreference(String key, long defaultValue) { return getLongSharedPreference(getSharedPreferences(), key, defaultValue); }
    protected long getLongSharedPreference(SharedPreferences preferences, String key, long defaultValue) { return preferences.getLong(key, defaultValue); }

    protected String getStringSharedPreference(String key, String defaultValue) { return getStringSharedPreference(getSharedPreferences(), key, defaultValue); }
    protected String getStringSharedPreference(SharedPreferences preferences, String key, String defaultValue) { return preferences.getString(key, defaultValue); }

    protected void removeSharedPreference(String key) { removeSharedPreference(getSharedPreferences(), key); }

    /**
     * Does nothing, and dispatches nothing, when the key is not there.
     */
    protected void removeSharedPreference(SharedPreferences preferences, String key) {
        // The contains check keeps listeners from hearing about keys that were never stored.
        if (preferences.contains(key)) {
            preferences.edit().remove(key).commit();
            // Removal has no property overload, so this event is always named by the key and
            // carries a null value.
            dispatchEvent(key, null);
        }
    }
}
