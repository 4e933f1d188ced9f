package nz.co.meldavia.android.service;

import android.content.Intent;

/**
 * Multithreaded version of the {@code IntentService}.
 * <p>This class provides multithreaded execution of a {@code Service} in a request-response 
 * pattern, and stops the service once no intents are queued or running.
 * <p>You need to subclass the {@code JSAMultithreadedIntentService} service which uses a worker 
 * thread and implement the {@link JSAMultiThreadedIntentService#onHandleIntent} method. 
 * <p>When using intent redelivery, you should take care to design your service so that it can 
 * properly process redelivered intent, particularly after being destroyed while running; instead, 
 * some implementations may favour the {@code JSAMultiThreadedService} class. 
 * @see android.app.IntentService
 * @see JSAMultiThreadedService
 */
public abstract class JSAMultiThreadedIntentService extends JSAMultiThreadedService {
	
	/**
	 * Retrieve the thread name.
	 * @return The thread name.
	 */
	@Override
	protected String getThreadName() {
		//needs to be available for HandlerThread constructor
		return "JSAMultiThreadedIntentService [" + mName + "]";
	}
	
	/**
	 * Creates a new JSAMultiThreadedIntentService instance.
	 * @param name The class name used to name in worker thread names (not {@code null}).
	 */
	public JSAMultiThreadedIntentService(final String name) {
		// One thread by default, so intents are handled one after another in arrival order.
		this(name, 1);
	}
	
	/**
	 * Creates a new JSAMultiThreadedIntentService instance.
	 * @param name The class name used to name in worker thread names (not {@code null}).
	 * @param maxThreadCount Maximum threads the service will spawn.
	 */
	public JSAMultiThreadedIntentService(final String name, final int maxThreadCount) {
		
		super(name, maxThreadCount);
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected boolean onThreadEndStopSelf(final Intent intent) {
		
		// Stops only when nothing is queued or running. onThreadEnd has already removed the
		// finished intent from mRunningIntents before this check, so the last thread to finish
		// sees both collections empty and stops the service.
		return mQueuedIntents.size() == 0 && mRunningIntents.size() == 0;
	}
}
