package nz.co.meldavia.android.runnable;

import android.os.Handler;
import android.os.SystemClock;

public abstract class JSATickerRunnable implements Runnable {

    /**
     * Helper class to trivially implement the JSA ticker runnable.
     */
    public static class SimpleTicker extends JSATickerRunnable {

        private final OnTickListener mListener;

        public SimpleTicker(final long interval, final OnTickListener listener) {
            super(interval);

            if (listener == null) {
                throw new IllegalArgumentException();
            }

            mListener = listener;
        }

        public SimpleTicker(final long interval, final boolean tickOnStart, final OnTickListener listener) {
            super(interval, tickOnStart);

            if (listener == null) {
                throw new IllegalArgumentException();
            }

            mListener = listener;
        }

        public SimpleTicker(final Handler handler, final long interval, final OnTickListener listener) {
            super(handler, interval);

            if (listener == null) {
                throw new IllegalArgumentException();
            }

            mListener = listener;
        }

        public SimpleTicker(final Handler handler, final long interval, final boolean tickOnStart, final OnTickListener listener) {
            super(handler, interval, tickOnStart);

            if (listener == null) {
                throw new IllegalArgumentException();
            }

            mListener = listener;
        }

        @Override
        public void tick() {
            mListener.onTick();
        }
    }

    public interface OnTickListener {
        void onTick ();
    }

    protected final Handler mHandler;
    protected long  mTickIntervalMillis;
    protected boolean mTickOnStart;
    protected boolean mRunning;

    public JSATickerRunnable(final long interval) { this (interval, false); }
    /**
     * A negative interval is rejected. Zero is allowed and reposts the ticker for the next loop
     * pass.
     */
    public JSATickerRunnable(final long interval, final boolean tickOnStart) {
        if (interval < 0) {
            throw new IllegalArgumentException();
        }

        // The no-argument Handler binds to the constructing thread's Looper. It throws on a thread
        // without one.
        mHandler = new Handler();
        mTickIntervalMillis = interval;
        mTickOnStart = tickOnStart;
    }
    public JSATickerRunnable(final Handler handler, final long interval) { this (handler, interval, false); }
    public JSATickerRunnable(final Handler handler, final long interval, final boolean tickOnStart) {
        if (handler == null || interval < 0) {
            throw new IllegalArgumentException();
        }

        mHandler = handler;
        mTickIntervalMillis = interval;
        mTickOnStart = tickOnStart;
    }

    @Override
    public void run() {
        // Checked so that a run which fires after stop() neither ticks nor reschedules.
        if (mRunning) {
            this.tick();
            // Rescheduling happens after tick() returns, so the tick's own duration adds to the
            // period. With a 1000 ms interval and a 50 ms tick, ticks arrive about every 1050 ms.
            this.postToRunAfterInterval();
        }
    }

    /**
     * Subclasses can override this if they want the interval to change with each clock cycle.
     */
    protected void postToRunAfterInterval() {
        // Calculate the absolute time for the next tick:
        long tickCalculation = SystemClock.uptimeMillis();
        // uptimeMillis does not advance in deep sleep, so the wait pauses while the device sleeps.
        tickCalculation += mTickIntervalMillis;

        // Instruct the handler to run this runnable after this time:
        mHandler.postAtTime(this, tickCalculation);
    }

    /**
     * Begin repeatedly issuing the message at the specified interval.
     */
    public void start() {
        if (!mRunning) {
            mRunning = true;

            if (mTickOnStart) {
                // With tickOnStart set, the first tick runs synchronously on the thread calling
                // start(), not on the handler's thread.
                this.run();
            } else {
                this.postToRunAfterInterval();
            }
        }
    }

    /**
     * Stop issuing the message
     */
    public void stop() {
        if (mRunning) {
            mRunning = false;
            // Clears every pending post of this runnable from the handler's queue.
            mHandler.removeCallbacks(this);
        }
    }

    /**
     * @return True if and only if the ticker is running and will repeat itself onto the handler's queue.
     */
    public boolean isRunning() { return mRunning; }

    /**
     * Update the tick interval
     * @param tickIntervalMillis The interval at which this message will be issued.
     */
    public void setTickInterval(int tickIntervalMillis) { mTickIntervalMillis = tickIntervalMillis; }

    /**
     * Configure whether the message will be run at start() or after the first interval has elapsed.
     * @param tickOnStart True for the message to be posted immediately at start(), false otherwise.
     */
    public void setTickOnStart(boolean tickOnStart) { mTickOnStart = tickOnStart; }

    /**
     * Getter for the tick interval.
     * @return The interval at which this message will be issued.
     */
    public long getTickInterval() { return mTickIntervalMillis; }

    /**
     * Accessor for the start stop behaviour of this message.
     * @return True if the message will be posted immediately at start(), false otherwise.
     */
    public boolean getTickOnStart() { return mTickOnStart; }

    /**
     * Subclasses should override this method in order to do something useful.
     */
    public abstract void tick();
}
