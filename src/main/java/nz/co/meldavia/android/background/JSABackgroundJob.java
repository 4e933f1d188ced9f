package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * A unit of work run off the UI thread by JSABackgroundJobIntentService,
 * JSABackgroundJobMultiAsyncTask or JSAImageLoader. Subclasses need a no-arg constructor.
 *
 * @param <T> the job's result
 */
public abstract class JSABackgroundJob<T> {

    /**
     * @return the job's name, also used to name the service and threads that run it.
     */
    public abstract String getName();

    /**
     * @return the intent extra key of the job's bundle, or null when the job takes none.
     */
    public abstract String getBundleName();

    public abstract T execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception;

    /**
     * Called with the exception execute threw; its result stands in for execute's.
     */
    public abstract T handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler);

    /**
     * A job whose work goes on after execute returns: it is finished only when it calls
     * terminate(), from the thread that ran execute.
     */
    public static abstract class AsynchronousBackgroundJob<T> extends JSABackgroundJob<T> {

        public interface JobTerminator {
            void terminate();
        }

        private final ThreadLocal<JobTerminator> mJobTerminator = new ThreadLocal<JobTerminator>();

        public void setJobTerminator(JobTerminator jobTerminator) {
            mJobTerminator.set(jobTerminator);
        }

        public JobTerminator getJobTerminator() {
            return mJobTerminator.get();
        }

        public void terminate() {
            mJobTerminator.get().terminate();
        }
    }
}
