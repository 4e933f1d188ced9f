/*
 * Adds periodic statistics to the model's property-change dispatch. While logging is on, each
 * successful dispatch increments a counter per registered listener and a counter for the property
 * name. A ticker owned by the model calls logEvents at the configured interval; it logs a summary
 * line plus one line per listener and per property, then empties both maps. Counters, the logging
 * flag and the timer are changed under getLock(), so dispatch, reporting and toggling do not
 * interleave.
 */
package nz.co.meldavia.android.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

public abstract class JSALoggedModel extends JSAModel {

	//
	// field
	//

	public static final int DEFAULT_LOG_FREQUENCY = 5000;

	/**
	 * Interval in milliseconds between reports, also quoted in the summary line; the default 5000
	 * gives a report every five seconds.
	 */
	protected final int mLogFrequency;

	protected boolean mLogging;
	protected final JSATickerRunnable mTimer;

	/**
	 * Keyed by listener instance, so two listeners of the same class appear as separate lines with
	 * the same simple name.
	 */
	protected final Map<JSAOnEventListener<JSAPropertyChangeEvent>, Integer> mListenerEventCountMap;
	protected final Map<String, Integer> mPropertyEventCountMap;

	//
	// construction
	//

	public JSALoggedModel() {
		this(DEFAULT_LOG_FREQUENCY);
	}

	public JSALoggedModel(int logFrequency) {
		mListenerEventCountMap = new HashMap<JSAOnEventListener<JSAPropertyChangeEvent>, Integer>();
		mPropertyEventCountMap = new HashMap<String, Integer>();

		mLogFrequency = logFrequency;
		mTimer = new TickerRunnable(mLogFrequency);
		// The timer runs only while logging is on, so it holds no model whose logging is off;
		// setLogging(true) starts it.
		if (mLogging) mTimer.start();
	}

	//
	// dispatching events
	//

	@Override
	public boolean dispatchEvent(String propertyName, Object newValue) {
		synchronized (getLock()) {
			// overridden to track how many events have been dispatched
			boolean dispatched = super.dispatchEvent(propertyName, newValue);
			// Every listener registered at dispatch time is counted once per dispatch, whether or
			// not it acts on this property.
			if (dispatched && mLogging) {
				List<JSAOnEventListener<JSAPropertyChangeEvent>> listeners =
						mListener.getRegisteredListeners();
				Integer count;
				for (JSAOnEventListener<JSAPropertyChangeEvent> l : listeners) {
					count = mListenerEventCountMap.get(l);
					if (count == null) {
						mListenerEventCountMap.put(l, 1);
					} else {
						mListenerEventCountMap.put(l, count + 1);
					}
				}
				count = mPropertyEventCountMap.get(propertyName);
				if (count == null) {
					mPropertyEventCountMap.put(propertyName, 1);
				} else {
					mPropertyEventCountMap.put(propertyName, count + 1);
				}
				return true;
			}
			return dispatched;
		}
	}

	protected void logEvents() {
		synchronized (getLock()) {
			// If events were dispatched while no listeners were registered, the property counts
			// are not cleared here and carry into the next report.
			if (!mLogging ||
					mListenerEventCountMap.size() == 0 ||
					mPropertyEventCountMap.size() == 0) return;

			Set<JSAOnEventListener<JSAPropertyChangeEvent>> listeners =
					mListenerEventCountMap.keySet();
			Set<String> properties = mPropertyEventCountMap.keySet();
			List<String> strings = new ArrayList<String>(listeners.size() + 1);
			int totalEvents = 0;
			int eventsForListener;
			for (JSAOnEventListener<JSAPropertyChangeEvent> l : listeners) {
				eventsForListener = mListenerEventCountMap.get(l);
				strings.add(l.getClass().getSimpleName() + " : " + eventsForListener);
				totalEvents += eventsForListener;
			}
			for (String p : properties) {
				strings.add(p + " : " + mPropertyEventCountMap.get(p));
			}
			// prepend summary
			strings.add(0, "In " +
					JSATimeUtil.humanReadableDuration(mLogFrequency) +
					", onEvent called " +
					totalEvents +
					" " + (totalEvents == 1 ? "time" : "times"));
			// log all
			for (String s : strings) {
				JSALogUtil.v(s, JSALoggedModel.class);
			}

			// Clearing after each report makes every summary cover one interval.
			mListenerEventCountMap.clear();
			mPropertyEventCountMap.clear();
		}
	}

	//
	// event logging
	//

	public boolean getLogging() {
		return mLogging;
	}

	public void setLogging(boolean value) {
		synchronized (getLock()) {
			if (value != mLogging) {
				mLogging = value;
				if (value) {
					mTimer.start();
				} else {
					// Counts are dropped on disable so that a later enable does not report stale
					// events.
					mListenerEventCountMap.clear();
					mPropertyEventCountMap.clear();
					mTimer.stop();
				}
			}
		}
	}

	//
	// JSATickerRunnable
	//

	protected class TickerRunnable extends JSATickerRunnable {
		public TickerRunnable(long tickIntervalMillis) {
			super(tickIntervalMillis);
		}

		@Override
		public void tick() {
			logEvents();
		}

	}

}
