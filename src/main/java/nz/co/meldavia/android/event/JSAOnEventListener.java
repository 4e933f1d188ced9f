package nz.co.meldavia.android.event;

import nz.co.meldavia.android.event.events.JSAEvent;

/**
 * Receives events of one type.
 */
public interface JSAOnEventListener<E extends JSAEvent> {

    void onEvent(E event);
}
