package nz.co.meldavia.android.event;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.events.JSAEvent;

/**
 * Acts as a listener itself, so composites can be nested. Each event is forwarded to every
 * registered listener in the order they were registered.
 */
public class JSACompositeEventListener <E extends JSAEvent> implements JSAICompositeEventListener <E>, JSAOnEventListener <E> {

    protected List <JSAOnEventListener <E>> mListeners = new ArrayList <JSAOnEventListener <E>> ();

    /**
     * Register a new event listener.
     * @param listener The listener to register.
     * @return True on success, false on failure.
     */
    @Override
    public synchronized boolean registerListener (JSAOnEventListener <E> listener) {
        boolean result;

        // A listener already present, as judged by equals, is refused and the list is left
        // unchanged.
        if (isListenerRegistered (listener)) {
            result = false;
        }
        else {
            mListeners.add (listener);
            result = true;
        }

        return result;
    }

    /**
     * Determine if an event listener is registered.
     * @param listener The listener to query.
     * @return True if the listener is registered, otherwise false.
     */
    @Override
    public synchronized boolean isListenerRegistered (JSAOnEventListener <E> listener) {
        return mListeners.contains (listener);
    }

    /**
     * Unregister an event listener.
     * @param listener The listener to unregister.
     * @return True if the listener was unregistered, otherwise false.
     */
    @Override
    public synchronized boolean unregisterListener (JSAOnEventListener <E> listener) {
        boolean result;

        if (! isListenerRegistered (listener)) {
            result = false;
        }
        else {
            mListeners.remove (listener);
            result = true;
        }

        return result;
    }

    /**
     * Get a list of registered JSAEventListeners.
     * @return An ArrayList containing the currently registered JSAEventListeners.
     */
    @SuppressWarnings ("unchecked")
    public synchronized List <JSAOnEventListener <E>> getRegisteredListeners () {
        // Returns a copy, so callers can change the returned list without touching the registered
        // listeners.
        return new ArrayList <JSAOnEventListener <E>> (mListeners);
    }

    @SuppressWarnings ("unchecked")
    @Override
    public void onEvent (E event) {
        List <JSAOnEventListener <E>> listeners;

        // Take a snapshot under the lock, then dispatch outside it. Listeners may register or
        // unregister during dispatch without a ConcurrentModificationException. A listener removed
        // mid-dispatch still receives this event.
        synchronized (this) {
            listeners = new ArrayList <JSAOnEventListener <E>> (mListeners);
        }

        for (JSAOnEventListener <E> listener : listeners) {
            listener.onEvent (event);
        }
    }
}
