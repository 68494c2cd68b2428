/*
 * Loads a bitmap off the UI thread through a caller-supplied callback, then passes it back on the
 * UI thread. Both steps are skipped once the activity is finishing. setCallback has to run before
 * execute, because doInBackground calls the callback without a null check.
 */
package com.norsato.chezhang.ui.background;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

public final class ImageLoadTask extends AsyncTask {
    private Activity activity;
    private Object[] params;
    private ImageLoadCallback callback;

    public ImageLoadTask(Activity activity, Object... objects) {
        this.activity = activity;
        // These constructor arguments go to both callback methods; any arguments given to execute
        // are ignored.
        params = objects;
    }

    @Override
    protected final Object doInBackground(Object... objects) {
        if (activity.isFinishing()) {
            return null;
        }
        Bitmap bitmap = callback.asyncImage(params);
        return bitmap;
    }

    @Override
    protected final void onPostExecute(Object bm) {

        if (activity.isFinishing()) {
            return;
        }
        if (callback != null) {
            callback.onloaded((Bitmap) bm, params);
        }
    }

    public final void setCallback(ImageLoadCallback callback) {
        this.callback = callback;
    }

    public static interface ImageLoadCallback {
        Bitmap asyncImage(Object... params);

        void onloaded(Bitmap bitmap, Object... params);
    }
}
