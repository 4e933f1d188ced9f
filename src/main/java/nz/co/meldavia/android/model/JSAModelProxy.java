package nz.co.meldavia.android.model;

import android.content.SharedPreferences;

import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * Forwards every call either to a model or to another proxy, so proxies can be nested and each
 * call resolves at the model at the end of the chain.
 */
public abstract class JSAModelProxy implements JSAICompositeEventListener<JSAPropertyChangeEvent> {

    /**
     * Exactly one of these two fields is non-null. Each method below tests mModel first and
     * otherwise uses mModelProxy without a null check.
     */
    protected final JSAModel mModel;
    protected final JSAModelProxy mModelProxy;

    /**
     * A null model is rejected here so that the mModelProxy branch is never taken with both fields
     * null.
     */
    public JSAModelProxy(final JSAModel model) {
        if (model == null) {
            throw new IllegalArgumentException();
        }

        mModel = model;
        mModelProxy = null;
    }

    /**
     * The wrapped proxy must already exist, so a chain cannot loop back on itself and always ends
     * at a model.
     */
    public JSAModelProxy(final JSAModelProxy modelProxy) {
        if (modelProxy == null) {
            throw new IllegalArgumentException();
        }

        mModelProxy = modelProxy;
        mModel = null;
    }

    /**
     * The result of the forwarded call is ignored. This method always returns true.
     */
    protected final boolean dispatchEvent (final String property, final Object value) {
        if (mModel != null) {
            mModel.dispatchEvent(property, value);
        } else {
            mModelProxy.dispatchEvent(property, value);
        }

        return true;
    }

    /**
     * Every proxy in a chain returns the lock of the same model. Synchronizing on it therefore
     * excludes all proxies of that model and the model itself.
     */
    public final Object getLock() {
        return ((mModel != null) ? mModel.getLock() : mModelProxy.getLock());
    }

    @Override
    public final boolean isListenerRegistered(final JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        // Listeners live on the model, not on the proxy. A listener registered through one proxy
        // is reported here for any other proxy of the same model.
        return ((mModel != null) ? mModel.isListenerRegistered(listener) : mModelProxy.isListenerRegistered(listener));
    }

    @Override
    public final boolean registerListener(final JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        // Registration is stored on the model, so dropping the proxy does not remove the listener.
        // Unregister it explicitly.
        return ((mModel != null) ? mModel.registerListener(listener) : mModelProxy.registerListener(listener));
    }

    /** {@inheritDoc}
     * @param listener Event listener
     * @return True if the listener was previously registered and is now unregistered; false if the listener was
     * not registered prior the call of this method.
     */
    @Override
    public final boolean unregisterListener(final JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        // Unregistering through a different proxy than the one used to register still works,
        // because both resolve to the same model.
        return ((mModel != null) ? mModel.unregisterListener(listener) : mModelProxy.unregisterListener(listener));
    }

    /**
     * @return The default shared preferences configured by the application model.
     */
    protected final SharedPreferences getSharedPreferences() {
        // Returns the model's instance, so reads and writes through any proxy in the chain see the
        // same preferences.
        return ((mModel != null) ? mModel.getSharedPreferences() : mModelProxy.getSharedPreferences());
    }

    /**
     * Set a boolean preference in the default shared preferences, causing a property update to be dispatched.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     */
    protected final void setSharedPreference(final String key, final boolean value) {
        // The overload is chosen by the static type of value. Writing a key with one type and
        // reading it with a getter of another type fails.
        if (mModel != null) {
            mModel.setSharedPreference(key, value);
        } else {
            mModelProxy.setSharedPreference(key, value);
        }
    }

    /**
     * Set a boolean preference in the default shared preferences, causing a property update to be dispatched.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     * @param property The name of the property to update.
     */
    protected final void setSharedPreference(final String key, final boolean value, final String property) {
        // The property argument is passed through unchanged, along with the key and value.
        if (mModel != null) {
            mModel.setSharedPreference(key, value, property);
        } else {
            mModelProxy.setSharedPreference(key, value, property);
        }
    }

    /**
     * Set a boolean preference, causing a property update to be dispatched.
     * @param preferences The SharedPreferences instance to operate on.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String key, final boolean value) {
        // Writes to the given instance instead of the default one. The dispatch still goes through
        // the model.
        if (mModel != null) {
            mModel.setSharedPreference(preferences, key, value);
        } else {
            mModelProxy.setSharedPreference(preferences, key, value);
        }
    }

    /**
     * Set a boolean preference, causing a property update to be dispatched.
     * @param preferences The SharedPreferences instance to operate on.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     * @param property The name of the property to update.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String key, final boolean value, final String property) {
        if (mModel != null) {
            mModel.setSharedPreference(preferences, key, value, property);
        } else {
            mModelProxy.setSharedPreference(preferences, key, value, property);
        }
    }

    /**
     * Set a float preference in the default shared preferences, causing a property update to be dispatched.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     */
    protected final void setSharedPreference(final String key, final float value) {
        // A double expression does not match this overload. Pass a float, for example 1.5f, or the
        // call will not compile.
        if (mModel != null) {
            mModel.setSharedPreference(key, value);
        } else {
            mModelProxy.setSharedPreference(key, value);
        }
    }

    /**
     * Set a float preference in the default shared preferences, causing a property update to be dispatched.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     * @param property The name of the property to update.
     */
    protected final void setSharedPreference(final String key, final float value, final String property) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value, property);
        } else {
            mModelProxy.setSharedPreference(key, value, property);
        }
    }

    /**
     * Set a float preference, causing a property update to be dispatched.
     * @param preferences The SharedPreferences instance to operate on.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String key, final float value) {
        if (mModel != null) {
            mModel.setSharedPreference(preferences, key, value);
        } else {
            mModelProxy.setSharedPreference(preferences, key, value);
        }
    }

    /**
     * Set a float preference, causing a property update to be dispatched.
     * @param preferences The SharedPreferences instance to operate on.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     * @param property The name of the property to update.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String key, final float value, final String property) {
        if (mModel != null) {
            mModel.setSharedPreference(preferences, key, value, property);
        } else {
            mModelProxy.setSharedPreference(preferences, key, value, property);
        }
    }

    /**
     * Set a 32-bit integer preference in the default shared preferences, causing a property update to be dispatched.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     */
    protected final void setSharedPreference(final String key, final int value) {
        // An int literal lands here even when a long is meant. setSharedPreference("k", 3) stores
        // an Integer, and getLongSharedPreference("k", 0L) then throws ClassCastException.
        if (mModel != null) {
            mModel.setSharedPreference(key, value);
        } else {
            mModelProxy.setSharedPreference(key, value);
        }
    }

    /**
     * Set a 32-bit integer preference in the default shared preferences, causing a property update to be dispatched.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     * @param property The name of the property to update.
     */
    protected final void setSharedPreference(final String key, final int value, final String property) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value, property);
        } else {
            mModelProxy.setSharedPreference(key, value, property);
        }
    }

    /**
     * Set a 32-bit integer preference, causing a property update to be dispatched.
     * @param preferences The SharedPreferences instance to operate on.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String key, final int value) {
        if (mModel != null) {
            mModel.setSharedPreference(preferences, key, value);
        } else {
            mModelProxy.setSharedPreference(preferences, key, value);
        }
    }

    /**
     * Set a 32-bit integer preference, causing a property update to be dispatched.
     * @param preferences The SharedPreferences instance to operate on.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     * @param property The name of the property to update.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String key, final int value, final String property) {
        if (mModel != null) {
            mModel.setSharedPreference(preferences, key, value, property);
        } else {
            mModelProxy.setSharedPreference(preferences, key, value, property);
        }
    }

    /**
     * Set a 64-bit integer preference in the default shared preferences, causing a property update to be dispatched.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     */
    protected final void setSharedPreference(final String key, final long value) {
        // To store a Long, pass a long value, for example 3L. That keeps the key readable with
        // getLongSharedPreference.
        if (mModel != null) {
            mModel.setSharedPreference(key, value);
        } else {
            mModelProxy.setSharedPreference(key, value);
        }
    }

    /**
     * Set a 64-bit integer preference in the default shared preferences, causing a property update to be dispatched.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     * @param property The name of the property to update.
     */
    protected final void setSharedPreference(final String key, final long value, final String property) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value, property);
        } else {
            mModelProxy.setSharedPreference(key, value, property);
        }
    }

    /**
     * Set a 64-bit integer preference, causing a property update to be dispatched.
     * @param preferences The SharedPreferences instance to operate on.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String key, final long value) {
        if (mModel != null) {
            mModel.setSharedPreference(preferences, key, value);
        } else {
            mModelProxy.setSharedPreference(preferences, key, value);
        }
    }

    /**
     * Set a 64-bit integer preference, causing a property update to be dispatched.
     * @param preferences The SharedPreferences instance to operate on.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     * @param property The name of the property to update.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String key, final long value, final String property) {
        if (mModel != null) {
            mModel.setSharedPreference(preferences, key, value, property);
        } else {
            mModelProxy.setSharedPreference(preferences, key, value, property);
        }
    }

    /**
     * Set a String preference in the default shared preferences, causing a property update to be dispatched.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     */
    protected final void setSharedPreference(final String key, final String value) {
        // The value is passed as given. Any handling of a null value is left to the model.
        if (mModel != null) {
            mModel.setSharedPreference(key, value);
        } else {
            mModelProxy.setSharedPreference(key, value);
        }
    }

    /**
     * Set a String preference in the default shared preferences, causing a property update to be dispatched.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     * @param property The name of the property to update.
     */
    protected final void setSharedPreference(final String key, final String value, final String property) {
        if (mModel != null) {
            mModel.setSharedPreference(key, value, property);
        } else {
            mModelProxy.setSharedPreference(key, value, property);
        }
    }

    /**
     * Set a String preference, causing a property update to be dispatched.
     * @param preferences The SharedPreferences instance to operate on.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String key, final String value) {
        if (mModel != null) {
            mModel.setSharedPreference(preferences, key, value);
        } else {
            mModelProxy.setSharedPreference(preferences, key, value);
        }
    }

    /**
     * Set a String preference, causing a property update to be dispatched.
     * @param preferences The SharedPreferences instance to operate on.
     * @param key The name of the preference to modify.
     * @param value The new value for the preference.
     * @param property The name of the property to update.
     */
    protected final void setSharedPreference(final SharedPreferences preferences, final String key, final String value, final String property) {
        if (mModel != null) {
            mModel.setSharedPreference(preferences, key, value, property);
        } else {
            mModelProxy.setSharedPreference(preferences, key, value, property);
        }
    }

    /**
     * Retrieve a boolean value from the default shared preferences.
     * @param key The name of the preference to retrieve.
     * @param defaultValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defaultValue.  Throws ClassCastException if there is a preference with this name that is not a Boolean.
     */
    protected final boolean getBooleanSharedPreference(final String key, final boolean defaultValue) {
        // The getter must match the overload used to write the key. A boolean read of a key
        // written as a String throws rather than returning defaultValue.
        return ((mModel != null) ? mModel.getBooleanSharedPreference(key, defaultValue) : mModelProxy.getBooleanSharedPreference(key, defaultValue));
    }

    /**
     * Retrieve a boolean value from a preferences instance.
     * @param preferences The preferences instance to operate on.
     * @param key The name of the preference to retrieve.
     * @param defaultValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defaultValue.  Throws ClassCastException if there is a preference with this name that is not a Boolean.
     */
    protected final boolean getBooleanSharedPreference(final SharedPreferences preferences, final String key, final boolean defaultValue) {
        return ((mModel != null) ? mModel.getBooleanSharedPreference(preferences, key, defaultValue) : mModelProxy.getBooleanSharedPreference(preferences, key, defaultValue));
    }

    /**
     * Retrieve a float value from the default shared preferences.
     * @param key The name of the preference to retrieve.
     * @param defaultValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defaultValue.  Throws ClassCastException if there is a preference with this name that is not a Float.
     */
    protected final float getFloatSharedPreference(final String key, final float defaultValue) {
        // Only a key written through a float overload reads back here. A key written as an int
        // throws instead of widening.
        return ((mModel != null) ? mModel.getFloatSharedPreference(key, defaultValue) : mModelProxy.getFloatSharedPreference(key, defaultValue));
    }

    /**
     * Retrieve a float value from a preferences instance.
     * @param preferences The preferences instance to operate on.
     * @param key The name of the preference to retrieve.
     * @param defaultValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defaultValue.  Throws ClassCastException if there is a preference with this name that is not a Float.
     */
    protected final float getFloatSharedPreference(final SharedPreferences preferences, final String key, final float defaultValue) {
        return ((mModel != null) ? mModel.getFloatSharedPreference(preferences, key, defaultValue) : mModelProxy.getFloatSharedPreference(preferences, key, defaultValue));
    }

    /**
     * Retrieve a 32-bit integer value from the default shared preferences.
     * @param key The name of the preference to retrieve.
     * @param defaultValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defaultValue.  Throws ClassCastException if there is a preference with this name that is not an Integer.
     */
    protected final int getIntSharedPreference(final String key, final int defaultValue) {
        return ((mModel != null) ? mModel.getIntSharedPreference(key, defaultValue) : mModelProxy.getIntSharedPreference(key, defaultValue));
    }

    /**
     * Retrieve a 32-bit integer value from a preferences instance.
     * @param preferences The preferences instance to operate on.
     * @param key The name of the preference to retrieve.
     * @param defaultValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defaultValue.  Throws ClassCastException if there is a preference with this name that is not an Integer.
     */
    protected final int getIntSharedPreference(final SharedPreferences preferences, final String key, final int defaultValue) {
        return ((mModel != null) ? mModel.getIntSharedPreference(preferences, key, defaultValue) : mModelProxy.getIntSharedPreference(preferences, key, defaultValue));
    }

    /**
     * Retrieve a 64-bit integer value from the default shared preferences.
     * @param key The name of the preference to retrieve.
     * @param defaultValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defaultValue.  Throws ClassCastException if there is a preference with this name that is not a Long.
     */
    protected final long getLongSharedPreference(final String key, final long defaultValue) {
        // A key written with an int value, such as 3, throws here even though 3 would fit in a
        // long.
        return ((mModel != null) ? mModel.getLongSharedPreference(key, defaultValue) : mModelProxy.getLongSharedPreference(key, defaultValue));
    }

    /**
     * Retrieve a 64-bit integer value from a preferences instance.
     * @param preferences The preferences instance to operate on.
     * @param key The name of the preference to retrieve.
     * @param defaultValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defaultValue.  Throws ClassCastException if there is a preference with this name that is not a Long.
     */
    protected final long getLongSharedPreference(final SharedPreferences preferences, final String key, final long defaultValue) {
        return ((mModel != null) ? mModel.getLongSharedPreference(preferences, key, defaultValue) : mModelProxy.getLongSharedPreference(preferences, key, defaultValue));
    }

    /**
     * Retrieve a String value from the default shared preferences.
     * @param key The name of the preference to retrieve.
     * @param defaultValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defaultValue.  Throws ClassCastException if there is a preference with this name that is not a String.
     */
    protected final String getStringSharedPreference(final String key, final String defaultValue) {
        // defaultValue is returned only when the key is absent, not when it holds an empty string.
        return ((mModel != null) ? mModel.getStringSharedPreference(key, defaultValue) : mModelProxy.getStringSharedPreference(key, defaultValue));
    }

    /**
     * Retrieve a String value from a preferences instance.
     * @param preferences The preferences instance to operate on.
     * @param key The name of the preference to retrieve.
     * @param defaultValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defaultValue.  Throws ClassCastException if there is a preference with this name that is not a String.
     */
    protected final String getStringSharedPreference(final SharedPreferences preferences, final String key, final String defaultValue) {
        return ((mModel != null) ? mModel.getStringSharedPreference(preferences, key, defaultValue) : mModelProxy.getStringSharedPreference(preferences, key, defaultValue));
    }

    /**
     * Remove a preference from the default shared preferences, causing a property update to be dispatched.
     * Does nothing if there is no preference with this key.
     * @param key The name of the preference to modify. Does nothing if the preference does not exist.
     */
    protected final void removeSharedPreference(final String key) {
        // Removal goes through the model, so it is seen by every proxy that shares it.
        if (mModel != null) {
            mModel.removeSharedPreference(key);
        } else {
            mModelProxy.removeSharedPreference(key);
        }
    }

    /**
     * Remove a preference, causing a property update to be dispatched.
     * Does nothing if there is no preference with this key.
     * @param preferences The SharedPreferences instance to operate on.
     * @param key The name of the preference to modify. Does nothing if the preference does not exist.
     */
    protected final void removeSharedPreference(final SharedPreferences preferences, final String key) {
        if (mModel != null) {
            mModel.removeSharedPreference(preferences, key);
        } else {
            mModelProxy.removeSharedPreference(preferences, key);
        }
    }
}
