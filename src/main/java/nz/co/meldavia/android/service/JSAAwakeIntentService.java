/*
 * Runs queued intents on worker threads while holding a partial wake lock, so the CPU stays on
 * until the work is done. Every start command acquires the lock and starts the optional log ticker
 * before handing the intent to the superclass. Each thread end checks whether the queued and
 * running collections are both empty and, if so, stops the ticker and releases the lock. onCreate
 * must build the lock before any start command arrives.
 */
package nz.co.meldavia.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A JSAMultiThreadedIntentService that holds a partial wake lock from the first start command
 * until no intent is queued or running.
 */
public abstract class JSAAwakeIntentService extends JSAMultiThreadedIntentService {

    protected final String mWakeLockName;
    protected PowerManager.WakeLock mWakeLock;
    /**
     * Logs the running and queued intents at the log frequency while the lock is held; null when
     * no log frequency is given.
     */
    protected final JSATickerRunnable mLogTicker;

    public JSAAwakeIntentService(String name, String wakeLockName) {
        // One worker thread and no log ticker.
        this(name, wakeLockName, 1, 0);
    }

    public JSAAwakeIntentService(String name, String wakeLockName, int maxThreadCount, long logFrequencyMillis) {
        super(name, maxThreadCount);
        mWakeLockName = wakeLockName;
        mLogTicker = logFrequencyMillis <= 0 ? null : new JSATickerRunnable(logFrequencyMillis) {
            @Override
            public void tick() {
                JSALogUtil.v(mName + ": " + mRunningIntents.size() + " running, " + mQueuedIntents.size() + " queued",
                        JSAAwakeIntentService.class);
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                mWakeLockName);
        // The lock is not reference counted, so acquiring it on every start command needs only one
        // release.
        mWakeLock.setReferenceCounted(false);
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        mWakeLock.acquire();
        if (mLogTicker != null) mLogTicker.start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected synchronized void onThreadEnd(Intent intent) {
        super.onThreadEnd(intent);
        if (mQueuedIntents.size() == 0 && mRunningIntents.size() == 0) {
            releaseWakeLock();
        }
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        super.onDestroy();
    }

    protected void releaseWakeLock() {
        if (mLogTicker != null) mLogTicker.stop();
        // The isHeld check lets this run both after the last thread ends and again from onDestroy.
        if (mWakeLock.isHeld()) mWakeLock.release();
    }
}
