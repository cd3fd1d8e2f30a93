package com.zenlefen.email.data;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;
import android.os.Handler;

/**
 * A CursorLoader that waits THROTTLE_MS after a content change before reloading, so a burst of
 * changes (a sync inserting mails) gives one reload.
 */
public class ThrottlingCursorLoader extends CursorLoader {
    private static final long THROTTLE_MS = 500;
    protected Context mContext;
    private final Handler mHandler = new Handler();
    private final Runnable mForceLoad = new Runnable() {
        @Override
        public void run() {
            forceLoad();
        }
    };

    public ThrottlingCursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        mContext = context;
    }

    @Override
    public void onContentChanged() {
        if (!isStarted()) {
            // remembered, and loaded on the next start
            super.onContentChanged();
            return;
        }
        mHandler.removeCallbacks(mForceLoad);
        mHandler.postDelayed(mForceLoad, THROTTLE_MS);
    }

    @Override
    protected void onReset() {
        mHandler.removeCallbacks(mForceLoad);
        super.onReset();
    }
}
