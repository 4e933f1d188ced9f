package nz.co.meldavia.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Multithreaded version of the {@code Service}.
 * <p>This class provides multithreaded execution of a {@code Service} in a request-response 
 * pattern, running up to a maximum number of threads at once and queuing further intents.
 * <p>You need to subclass the {@code JSAMultithreadedService} service which uses a worker 
 * thread and implement the {@link JSAMultiThreadedService#onHandleIntent} method. 
 * <p>When using intent redelivery, you should take care to design your service so that it can 
 * properly process redelivered intent, particularly after being destroyed while running.
 * @see android.app.Service
 */
public abstract class JSAMultiThreadedService extends Service {
	
	protected final Handler mHandler; //main thread
	
	/**
	 * The thread type to use for intent processing.
	 */
	public static enum ThreadType {
		
		/**
		 * Use a {@code HandlerThread} for processing.
		 * @see #THREAD
		 * @see android.os.HandlerThread
		 */
		HANDLER_THREAD,
		
		/**
		 * Use a plain {@code Thread} for processing.
		 * @see #HANDLER_THREAD
		 * @see Thread
		 */
		THREAD
	}
	
	/**
	 * Intents waiting for a free thread, taken oldest first in onThreadEnd.
	 */
	protected final Queue<Intent> mQueuedIntents = new LinkedList<Intent>();
	/**
	 * Intents currently being handled. Its size is compared against mMaxThreadCount to decide
	 * whether a new intent runs now or waits.
	 */
	protected final List<Intent> mRunningIntents = new ArrayList<Intent>();
	protected final String mName;
	protected final ThreadType mThreadType;
	protected final int mMaxThreadCount;
	/**
	 * The startId passed to stopSelf(int). The platform ignores that call if a newer start command
	 * has arrived since.
	 */
	protected int mMostRecentStartId;
	protected boolean mRedeliver;
	
	/**
	 * Retrieve the thread name.
	 * @return The thread name.
	 */
	protected String getThreadName() {
		//needs to be available for HandlerThread constructor
		return "JSAMultiThreadedService [" + mName + "]";
	}
	
	/**
	 * Creates a new JSAMultiThreadedService instance.
	 * @param name The class name used to name in worker thread names (not {@code null}).
	 */
	public JSAMultiThreadedService(final String name) {
		this(name, 1);
	}
	
	/**
	 * Creates a new JSAMultiThreadedService instance.
	 * @param name The class name used to name in worker thread names (not {@code null}).
	 * @param maxThreadCount Maximum threads the service will spawn.
	 */
	public JSAMultiThreadedService(final String name, final int maxThreadCount) {
		this(name, maxThreadCount, ThreadType.HANDLER_THREAD);
	}
	
	/**
	 * Creates a new JSAMultiThreadedService instance.
	 * @param name The class name used to name in worker thread names (not {@code null}).
	 * @param maxThreadCount Maximum threads the service will spawn.
	 * @param threadType The type of thread to use for processing.
	 * @see ThreadType#HANDLER_THREAD
	 * @see ThreadType#THREAD
	 */
	public JSAMultiThreadedService(final String name, final int maxThreadCount, 
			final ThreadType threadType) {
		
		mName = name;
		mThreadType = threadType;
		mMaxThreadCount = maxThreadCount;
		
		// A Handler built without a Looper binds to the constructing thread's looper. Messages
		// here are only dispatched directly, though, so handleMessage runs on whichever thread
		// calls dispatchMessage.
		mHandler = new Handler() { //use the constructing thread's looper
			
			@Override 
			public void handleMessage(final Message msg) {
				
				// msg.obj carries the intent that has just finished being handled.
				final Intent intent = (Intent)msg.obj;
				onThreadEnd(intent);
			}
		};
	}

	/**
	 * The Handler class takes care of handling intents on the worker thread.
	 */
	protected final class ServiceHandler extends Handler {
		
		/**
		 * Creates a new ServiceHandler instance.
		 * @param looper The worker thread looper.
		 */
		public ServiceHandler(final Looper looper) {
			
			super(looper);
		}
		
		/**
		 * Local handler for the incoming intent.
		 * <p>Calls {@link #onHandleIntent} to handle the {@code intent} and terminate the thread.
		 * @param msg The message containing the {@code intent}.
		 */
		@Override 
		public void handleMessage(final Message msg) {
			
			// Captured up front so the same looper can be quit once the intent is done.
			final Looper looper = getLooper();
			final Intent intent = (Intent)msg.obj;
			try {
				
				onHandleIntent(intent);
			} finally {
				
				// Runs even when onHandleIntent throws, so the running slot is freed and the
				// looper is quit.
				onHandlerThreadIntentHandled(looper, intent);
			}
		}
	}
	
	/**
	 * This method is invoked on a worker thread with a request to process.
	 * <p>Up to the maximum thread count of {@code Intent}s are processed at a time, each on 
	 * a separate thread; further intents are queued. The {@link #onThreadEndStopSelf} method 
	 * dictates whether the service stops itself when a thread ends.
	 * @param intent The value passed to {@link Context#startService}.
	 */
	protected abstract void onHandleIntent(final Intent intent);
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		
		// Binding is not supported; the service is only driven by start commands.
		return null;
	}
	
	/**
	 * Allow for the redelivery of intents if the process is terminated before it 
	 * has finished processing.
	 * <p>If enabled, after returning from onStartCommand(Intent, int, int), if 
	 * the process is killed with an incomplete intent, then the service will be 
	 * scheduled for a restart and the last delivered intent re-delivered to it 
	 * again via {@link #onHandleIntent}.
	 * @param enabled Whether intents should be redelivered.
	 */
	public void setIntentRedelivery(final boolean enabled) {
		
		mRedeliver = enabled;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		// Recorded before dispatch so any later stopSelf uses the newest id and cannot stop the
		// service under an intent delivered after it.
		mMostRecentStartId = startId;
		
		// With a maximum of 2 and two intents running, a third is queued until one finishes. With
		// a maximum of zero or less, every intent is only queued.
		final boolean run = mRunningIntents.size() < mMaxThreadCount;
		// Added to the running list before its thread starts, so the count already includes it
		// when the next start command arrives.
		if(run) mRunningIntents.add(intent);
		else mQueuedIntents.add(intent);
		
		if(run) runThread(intent);
		
		// Read on every start command, so setIntentRedelivery affects only intents delivered after
		// it is called.
		return mRedeliver ? Service.START_REDELIVER_INTENT : Service.START_NOT_STICKY;
	}
	
	protected void runThread(final Intent intent) {
		
		if(mThreadType == ThreadType.HANDLER_THREAD) { //handler thread
			
			/*
			 * Start up the thread running the service. Note that we create a 
			 * separate thread because the service normally runs in the process's 
			 * main thread, which we don't want to block.
			 */
			runHandlerThread(intent);
		} else { //plain thread
			
			runPlainThread(intent);
		}
	}
	
	protected void runHandlerThread(final Intent intent) {
		
		// One new HandlerThread per intent; it handles exactly that one message and then quits.
		final HandlerThread thread = new HandlerThread(getThreadName());
		// Started before getLooper, which blocks until the thread's looper is prepared.
		thread.start();
		
		//get the msg looper from the handler thread and use it to run
		//the service handler in the worker thread
		final ServiceHandler serviceHandler = new ServiceHandler(thread.getLooper());
		
		//send a message carrying the intent to start the job
		final Message msg = serviceHandler.obtainMessage(0, intent);
		serviceHandler.sendMessage(msg);
	}
	
	protected void runPlainThread(final Intent intent) {
		
		final Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try { //handle intent whilst running (till the task is done)
					
					onHandleIntent(intent);
				} finally { //done
					
					onThreadEnd(intent);
				}
			}
		});
		
		thread.start();
	}
	
	/**
	 * Handle the result of the intent fully processed.
	 * <p>Pass the finalised intent to {@link #onThreadEnd} through {@link #mHandler}, then 
	 * quit the looper.
	 * @param looper The thread-specific message looper.
	 * @param intent The intent to return.
	 */
	protected void onHandlerThreadIntentHandled(final Looper looper, final Intent intent) {
		
		//dispatched directly, so handled on the calling thread
		final Message msg = mHandler.obtainMessage(0, intent);
		// dispatchMessage calls handleMessage synchronously, so onThreadEnd runs on this worker
		// thread, not on the main looper.
		mHandler.dispatchMessage(msg);
		
		// Quit only after onThreadEnd returns, so the next queued intent is already dispatched
		// before this thread ends.
		looper.quit(); //finish processing so the thread is destroyed
	}
	
	/**
	 * Handle actions at the end of a thread.
	 * <p>Dispatches more queued work or finalises the stopping of the service.
	 * @param intent The intent to process.
	 */
	protected synchronized void onThreadEnd(final Intent intent) {
		
		// Removed first so the size checks in onThreadEndStopSelf and below already count the
		// freed slot.
		mRunningIntents.remove(intent); //done running
		
		if(onThreadEndStopSelf(intent)) { //stop
			
			stopSelf(mMostRecentStartId);
		} else if(mQueuedIntents.size() != 0) { //queued
			
			// Oldest queued intent takes the slot just freed. Each finished thread starts at most
			// one queued intent, so the running count stays at or below the maximum.
			final Intent runIntent = mQueuedIntents.remove();
			mRunningIntents.add(runIntent);
			
			runThread(runIntent);
		}
	}
	
	/**
	 * Whether {@link #stopSelf} should be called when a thread terminates.
	 * @param intent The completed intent.
	 * @return {@code true} when the service should stop (defaults to {@code false}).
	 */
	protected boolean onThreadEndStopSelf(final Intent intent) {
		
		// The base class never stops itself; subclasses decide.
		return false;
	}
}
