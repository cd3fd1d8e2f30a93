package com.android.emailcommon.utility;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * An AsyncTask whose result reaches onSuccess on the main thread. Tasks share a Tracker, so a new
 * task can cancel the earlier ones of its class.
 */
public abstract class EmailAsyncTask<Params, Progress, Result> {

    /** Keeps the running tasks of one screen. */
    public static class Tracker {
        private final List<EmailAsyncTask<?, ?, ?>> mTasks = new ArrayList<EmailAsyncTask<?, ?, ?>>();

        synchronized void add(EmailAsyncTask<?, ?, ?> task) {
            mTasks.add(task);
        }

        synchronized void remove(EmailAsyncTask<?, ?, ?> task) {
            mTasks.remove(task);
        }

        synchronized void cancelOthers(EmailAsyncTask<?, ?, ?> current) {
            for (EmailAsyncTask<?, ?, ?> task : new ArrayList<EmailAsyncTask<?, ?, ?>>(mTasks)) {
                if (task != current && task.getClass() == current.getClass()) {
                    task.mInnerTask.cancel(true);
                    mTasks.remove(task);
                }
            }
        }

        /** Cancels every task still running, when its screen goes away. */
        public synchronized void cancelAll() {
            for (EmailAsyncTask<?, ?, ?> task : mTasks) {
                task.mInnerTask.cancel(true);
            }
            mTasks.clear();
        }
    }

    private final Tracker mTracker;
    private final AsyncTask<Params, Progress, Result> mInnerTask = new AsyncTask<Params, Progress, Result>() {
        @Override
        protected Result doInBackground(Params... params) {
            return EmailAsyncTask.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            mTracker.remove(EmailAsyncTask.this);
            onSuccess(result);
        }
    };

    public EmailAsyncTask(Tracker tracker) {
        mTracker = tracker;
        mTracker.add(this);
    }

    protected abstract Result doInBackground(Params... params);

    protected void onSuccess(Result result) {
    }

    @SafeVarargs
    public final EmailAsyncTask<Params, Progress, Result> cancelPreviousAndExecuteParallel(Params... params) {
        mTracker.cancelOthers(this);
        mInnerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return this;
    }
}
