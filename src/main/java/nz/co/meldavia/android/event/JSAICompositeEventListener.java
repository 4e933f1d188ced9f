package nz.co.meldavia.android.event;

import nz.co.meldavia.android.event.events.JSAEvent;

/**
 * Keeps a set of listeners that events are passed on to.
 */
public interface JSAICompositeEventListener<E extends JSAEvent> {

    boolean registerListener(JSAOnEventListener<E> listener);

    boolean isListenerRegistered(JSAOnEventListener<E> listener);

    boolean unregisterListener(JSAOnEventListener<E> listener);
}
