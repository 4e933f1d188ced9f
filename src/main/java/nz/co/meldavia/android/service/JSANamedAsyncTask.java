package nz.co.meldavia.android.service;

import android.os.AsyncTask;

/**
 * An AsyncTask whose worker thread carries the task's class name while it runs; subclasses call
 * super.doInBackground first.
 */
public abstract class JSANamedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @Override
    protected Result doInBackground(Params... params) {
        Thread.currentThread().setName(getClass().getName());
        return null;
    }
}
