package nz.co.meldavia.android.background;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import nz.co.meldavia.android.service.JSAAwakeIntentService;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Modification of the JSAAwakeIntentService for running a JSABackgroundJob
 *
 * @see nz.co.meldavia.android.background.JSABackgroundJob and nz.co.meldavia.android.background.JSABackgroundJob.AsynchronousBackgroundJob on which jobs to uses as they affect how threads and wake locks are handled
 */
abstract public class JSABackgroundJobIntentService extends JSAAwakeIntentService {

	protected Handler mUIThreadHandler;

	protected JSABackgroundJob<?> mJob;

	/**
	 * @param job - the background job that this service runs, the name of this service is based off the job's name
	 */
	public JSABackgroundJobIntentService(JSABackgroundJob<?> job) {

		super(job.getName(), job.getName());

		// The no-arg Handler binds to the looper of the constructing thread; constructing on a
		// thread without a Looper throws.
		this.mUIThreadHandler = new Handler();

		this.mJob = job;
	}

	/**
	 * Overloaded form for setting the max number of threads the background job could use at the one time
	 *
	 * @param job
	 * @see nz.co.meldavia.android.background.JSABackgroundJob
	 *
	 * @param maxThreadCount - the max number of threads this service can be running at any one time
	 * @param logFrequencyMillis - the logging frequency in milliseconds
	 */
	public JSABackgroundJobIntentService(JSABackgroundJob<?> job, int maxThreadCount, long logFrequencyMillis) {

		super(job.getName(), job.getName(), maxThreadCount, logFrequencyMillis);

		this.mUIThreadHandler = new Handler();

		this.mJob = job;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// get the intent extra bundle if available
		String bundleName = this.mJob.getBundleName();

		Bundle bundle = bundleName != null ? intent.getBundleExtra(bundleName) : null;

		// get the app context
		Context context = this.getApplicationContext();

		// background job instance to get casted if the job is an asynchronous job
		JSABackgroundJob.AsynchronousBackgroundJob<?> asyncJob = this.mJob instanceof JSABackgroundJob.AsynchronousBackgroundJob<?> ? (JSABackgroundJob.AsynchronousBackgroundJob<?>) this.mJob : null;

		try {

			// if asynchronous, set the job terminator so the job can finish the handling of this intent itself
			if(asyncJob != null) {

				// Set before execute() so the job holds a terminator for this intent from the
				// start.
				asyncJob.setJobTerminator(new JobTerminator(intent));
			}

			// execute and handled command result
			this.mJob.execute(context, bundle, this.mUIThreadHandler);

		}catch (Exception e) {

			this.onHandleIntentException(e);

			this.mJob.handleException(context, bundle, e, this.mUIThreadHandler);

			// if the job was an asynchronous job, call terminate - there may have been an exception thrown from within the job which resulted in the terminator never being called
			if(asyncJob != null) {

				// The exception may have come before the job reached terminate(); calling it here
				// keeps the intent from staying unfinished. A repeat call does nothing.
				asyncJob.getJobTerminator().terminate();

			}

		}
	}

	/**
	 * call back for when an exception is thrown while handling the intent
	 *
	 * by default logs the exception as an error
	 *
	 * @param exception - exception thrown while handing the intent
	 */
	protected void onHandleIntentException(Exception exception) {

		JSALogUtil.e("error handling background job [" + this.mJob.getName() + "]", exception, JSABackgroundJob.class, this.mJob.getClass());

	}

	/**
	 * For asynchronous jobs the base completion step is skipped here. JobTerminator.terminate()
	 * runs it later, so the job, not the return of onHandleIntent, decides when the intent is
	 * finished.
	 */
	@Override
	protected void onHandlerThreadIntentHandled(Looper handlerLooper, Intent intent) {

		// if asynchronous, do not handle
		if(!(this.mJob instanceof JSABackgroundJob.AsynchronousBackgroundJob<?>)) {

			super.onHandlerThreadIntentHandled(handlerLooper, intent);

		}
	}

	/**
	 * see job terminator for more info, and the terminate() method in AsynchronousBackgroundJob
	 */
	protected class JobTerminator implements JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator {

		protected Intent mIntent;

		protected boolean mTerminated;

		protected JobTerminator(Intent intent) {

			this.mIntent = intent;
		}

		@Override
		public void terminate() {

			// Keeps the intent from being reported handled twice, e.g. when the job called
			// terminate() and then threw, so the catch block calls it again.
			if(!this.mTerminated) {

				// Must be called on the handler thread running the job: the current thread is cast
				// to HandlerThread, so a call from any other thread throws ClassCastException.
				HandlerThread thread = (HandlerThread) Thread.currentThread();

				JSABackgroundJobIntentService.super.onHandlerThreadIntentHandled(thread.getLooper(), this.mIntent);

				this.mTerminated = true;

			}
		}
	}

	/* Static utility methods for starting and stopping the service
	 * ============================================================================================================ */

	/**
	 * Starts the given background job service
	 *
	 * @param context - android service context
	 * @param job - instance of the background job service to start
	 */
	public static void startService(Context context, JSABackgroundJobIntentService job) {

		Intent jobIntent = new Intent(context, job.getClass());

		context.startService(jobIntent);
	}

	/**
	 * Starts the given background job service, with a given bundle - the bundle is added to the intent extras at key [bundle name]
	 *
	 * @param context - android service context
	 * @param job - instance of the background job service to start, this is used to get the jobs bundle name
	 * @param bundle - bundle to pass to the background job
	 */
	public static void startService(Context context, JSABackgroundJobIntentService job, Bundle bundle) {

		Intent jobIntent = new Intent(context, job.getClass());
		// The key must equal getBundleName(), the key onHandleIntent reads from. The service
		// instance is used only for its class and bundle name.
		jobIntent.putExtra(job.mJob.getBundleName(), bundle);

		context.startService(jobIntent);
	}

	/**
	 * Stop the given background job service
	 *
	 * @param context - android service context
	 * @param job - instance of the background job service
	 *
	 * @return true if able to stop the given service
	 */
	public static boolean stopService(Context context, JSABackgroundJobIntentService job) {

		return context.stopService(new Intent(context, job.getClass()));
	}
}
