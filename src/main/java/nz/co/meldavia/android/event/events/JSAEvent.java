package nz.co.meldavia.android.event.events;

/**
 * Base of every event passed to a JSAOnEventListener.
 */
public abstract class JSAEvent {
}
