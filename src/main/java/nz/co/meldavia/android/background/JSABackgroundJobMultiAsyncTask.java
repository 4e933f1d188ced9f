package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Async task for running multiple background jobs simultaneously
 *
 * @see nz.co.meldavia.android.background.JSABackgroundJob
 */
public class JSABackgroundJobMultiAsyncTask extends JSANamedAsyncTask<Void, Void, List<Object>> {

	public enum ThreadType {
		HANDLER_THREAD,
		THREAD;
	}

	protected final Handler mUIThreadHandler;

	protected final ThreadType mThreadType;

	protected final Context mContext;

	protected final List<JSABackgroundJob<?>> mJobs;

	protected final List<Bundle> mBundles;

	public JSABackgroundJobMultiAsyncTask(JSABackgroundJob<?> job, Context context, Bundle jobBundle) {

		this(job, context, jobBundle, ThreadType.THREAD);
	}

	public JSABackgroundJobMultiAsyncTask(JSABackgroundJob<?> job, Context context, Bundle jobBundle, ThreadType threadType) {

		this(JSAArrayUtil.toArrayList(new JSABackgroundJob<?>[] {job}), context, JSAArrayUtil.toArrayList(new Bundle[] { jobBundle }), threadType);
	}

	public JSABackgroundJobMultiAsyncTask(JSABackgroundJob<?>[] jobs, Context context, Bundle[] jobBundles) {

		this(JSAArrayUtil.toArrayList(jobs), context, JSAArrayUtil.toArrayList(jobBundles));
	}

	public JSABackgroundJobMultiAsyncTask(JSABackgroundJob<?>[] jobs, Context context, Bundle[] jobBundles, ThreadType threadType) {

		this(JSAArrayUtil.toArrayList(jobs), context, JSAArrayUtil.toArrayList(jobBundles), threadType);
	}

	/**
	 * @param jobs - list of jobs to run, the arrays/lists of jobs and jobs bundles must be the same size as each job is passed the bundle at its own index
	 * @param context - the android context that the background jobs execute in
	 * @param jobBundles - the arguments to pass along to the background jobs that expect them
	 *
	 * @throws IllegalArgumentException if the given job/bundle lists/arrays are equal to null, or empty, or different sizes
	 */
	public JSABackgroundJobMultiAsyncTask(List<JSABackgroundJob<?>> jobs, Context context, List<Bundle> jobBundles) {

		this(jobs, context, jobBundles, ThreadType.THREAD);
	}

	/**
	 * @param jobs - list of jobs to run
	 * @param context - the android context that the background jobs execute in
	 * @param jobBundles - the arguments to pass along to the background jobs that expect them
	 * @param threadType - the type of thread each job is run in
	 *
	 * @throws IllegalArgumentException if the given job/bundle lists/arrays are equal to null, or empty, or different sizes, or the thread type is null
	 */
	public JSABackgroundJobMultiAsyncTask(List<JSABackgroundJob<?>> jobs, Context context, List<Bundle> jobBundles, ThreadType threadType) {

		if(jobs == null || jobs.size() == 0) {

			throw new IllegalArgumentException(this.getClass().toString() + ": jobs cannot be null or empty");
		}

		// Bundles are paired with jobs by index, so the sizes must match. A null entry is not
		// checked and is passed to its job as is.
		if(jobBundles == null || jobBundles.size() != jobs.size()) {

			throw new IllegalArgumentException(this.getClass().toString() + ": bundles cannot be null or different size to jobs");
		}

		if(threadType == null) {

			throw new IllegalArgumentException("thread type cannot be null");
		}

		// Only the application context is kept. A null context fails here with
		// NullPointerException, not IllegalArgumentException.
		this.mContext = context.getApplicationContext();

		this.mUIThreadHandler = new Handler();

		this.mThreadType = threadType;

		this.mBundles = jobBundles;

		this.mJobs = jobs;
	}

	@Override
	protected List<Object> doInBackground(Void... params) {

		// create a list that has the same number of indexes as jobs - store the returned object at the index of it's job
		List<Object> resultList = JSAArrayUtil.add(new ArrayList<Object>(), null, 0, this.mJobs.size());

		// create a list to store all job threads
		List<Thread> threadList = new ArrayList<Thread>(this.mJobs.size());

		super.doInBackground(params);

		try {

			// run each job in its own thread, this thread waits for them all to finish
			for(int i = 0; i < this.mJobs.size(); i++) {

				TaskInfo taskInfo = new TaskInfo();
				taskInfo.mContext = this.mContext;
				taskInfo.mUIThreadHandler = this.mUIThreadHandler;
				taskInfo.mResultList = resultList;
				taskInfo.mJob = this.mJobs.get(i);
				taskInfo.mJobBundle = this.mBundles.get(i);
				taskInfo.mJobIndex = i;

				Thread thread = this.runThread(taskInfo);

				threadList.add(thread);
			}

			// now wait for each thread to finish
			for(Thread thread : threadList) {

				// For HANDLER_THREAD, join() returns only once that thread's looper has quit. For
				// an asynchronous job that happens only when the job calls terminate(), so this
				// task keeps waiting until then.
				thread.join();

			}

		}catch(Exception e) {

			// An interrupt during join() lands here. Jobs not yet joined may still be running, and
			// their slots may not hold results when the list is returned.
			this.onDoInBackgroundException(e);

		}

		return resultList;
	}

	protected void onDoInBackgroundException(Exception exception) {

		JSALogUtil.e("error handling background job", exception, JSABackgroundJob.class);
	}

	/**
	 * @return thread that will run the given job info
	 */
	protected Thread runThread(TaskInfo taskInfo) {

		return this.mThreadType == ThreadType.HANDLER_THREAD ? this.runHandlerThread(taskInfo) : this.runPlainThread(taskInfo);
	}

	protected HandlerThread runHandlerThread(TaskInfo taskInfo) {

		// create the new handler thread
		HandlerThread handlerThread = new HandlerThread(this.getThreadName(taskInfo.mJob));
		handlerThread.start();

		ServiceHandler serviceHandler = new ServiceHandler(handlerThread.getLooper());
		Message message = serviceHandler.obtainMessage(0, taskInfo);
		serviceHandler.sendMessage(message);

		return handlerThread;
	}

	protected Thread runPlainThread(final TaskInfo taskInfo) {

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					executeTask(taskInfo);

				}catch(Exception e) {

					// the job has already handled the exception and stored its result
				}
			}
		});

		thread.start();

		return thread;
	}

	protected static void executeTask(TaskInfo taskInfo) throws Exception {

		try {

			// execute the given job set it's result
			taskInfo.mResultList.set(taskInfo.mJobIndex, taskInfo.mJob.execute(taskInfo.mContext, taskInfo.mJobBundle, taskInfo.mUIThreadHandler));

		}catch(Exception e) {

			taskInfo.mResultList.set(taskInfo.mJobIndex, taskInfo.mJob.handleException(taskInfo.mContext, taskInfo.mJobBundle, e, taskInfo.mUIThreadHandler));

			// Rethrown so ServiceHandler ends the handler thread at once; a plain thread swallows
			// it.
			throw e;

		}
	}

	/** Runs the given background job info on its handler thread
	 */
	protected static void onHandleHandlerThreadTask(TaskInfo taskInfo) throws Exception {

		JSABackgroundJob.AsynchronousBackgroundJob<?> asyncJob = taskInfo.mJob instanceof JSABackgroundJob.AsynchronousBackgroundJob<?> ? (JSABackgroundJob.AsynchronousBackgroundJob<?>) taskInfo.mJob : null;

		// if this job is an asynchronous job, set the job terminator which the job uses to kill the handler thread
		if(asyncJob != null) {

			// Set before executeTask so the job can end its handler thread later, instead of when
			// handleMessage returns.
			asyncJob.setJobTerminator(new JobTerminator(taskInfo));
		}

		executeTask(taskInfo);
	}

	/** Called after the given background job info has run
	 */
	protected static void onHandlerThreadTaskHandled(Looper looper, TaskInfo taskInfo) {

		// if asynchronous, do not handle
		if(!(taskInfo.mJob instanceof JSABackgroundJob.AsynchronousBackgroundJob<?>)) {

			killHandlerThread(looper, taskInfo);

		}
	}

	/**
	 * Quitting the looper ends the thread, which lets the join() in doInBackground return.
	 */
	protected static void killHandlerThread(Looper looper, TaskInfo taskInfo) {

		Message message = taskInfo.mUIThreadHandler.obtainMessage(0, taskInfo);
		// dispatchMessage() runs the UI handler's handleMessage() straight away on this worker
		// thread; it does not post to the UI thread.
		taskInfo.mUIThreadHandler.dispatchMessage(message);

		// terminate the current handler thread
		looper.quit();
	}

	protected String getThreadName(JSABackgroundJob<?> job) {

		return "JSABackgroundJobMultiAsyncTask [" + job.getName() + "]";
	}

	/**
	 * see job terminator for more info, and the terminate() method in AsynchronousBackgroundJob
	 */
	protected static final class JobTerminator implements JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator {

		protected TaskInfo mInfo;

		protected boolean mTerminated;

		protected JobTerminator(TaskInfo info) {

			this.mInfo = info;
		}

		@Override
		public void terminate() {

			// Dispatches the UI message and quits the looper once, even if the job calls
			// terminate() more than once.
			if(!this.mTerminated) {

				// Must be called on the job's handler thread; from any other thread the cast
				// throws ClassCastException.
				HandlerThread thread = (HandlerThread) Thread.currentThread();

				JSABackgroundJobMultiAsyncTask.killHandlerThread(thread.getLooper(), this.mInfo);

				this.mTerminated = true;

			}
		}
	}

	protected static class TaskInfo {

		protected List<Object> mResultList;
		protected JSABackgroundJob<?> mJob;
		protected Bundle mJobBundle;
		protected int mJobIndex;
		protected Context mContext;
		protected Handler mUIThreadHandler;
	}

	protected static final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			TaskInfo taskInfo = (TaskInfo) msg.obj;

			try {

				JSABackgroundJobMultiAsyncTask.onHandleHandlerThreadTask(taskInfo);

				JSABackgroundJobMultiAsyncTask.onHandlerThreadTaskHandled(this.getLooper(), taskInfo);

			}catch(Exception e) {

				// executeTask has already stored the handleException() result. The thread is ended
				// here even for asynchronous jobs, so a throwing job does not keep doInBackground
				// waiting.
				JSABackgroundJobMultiAsyncTask.killHandlerThread(this.getLooper(), taskInfo);

			}
		}
	}
}
