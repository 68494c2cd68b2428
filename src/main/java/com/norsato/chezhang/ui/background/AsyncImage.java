/*
 * Loads a bitmap off the UI thread through a caller-supplied listener: asyncImage runs in the
 * background with the constructor's arguments, and onloaded gets the bitmap and the same arguments
 * back on the UI thread.
 */
package com.norsato.chezhang.ui.background;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * 异步加载图片
 *
 */
public class AsyncImage extends AsyncTask<Void, Void, Bitmap> {
    private OnAsyncListener m_Listener;

    private Activity activity;
    private Object m_Obj[];

    public AsyncImage(Activity a, Object... obj) {
        activity = a;
        m_Obj = obj;
    }

    public void setListener(OnAsyncListener listener) {
        m_Listener = listener;
    }


    @Override
    protected Bitmap doInBackground(Void... params) {
        // The listener has to be set before execute, because it is called here without a check; a
        // finishing activity yields null without calling it.
        return activity.isFinishing() ? null : m_Listener.asyncImage(m_Obj);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (!activity.isFinishing() && m_Listener != null) m_Listener.onloaded(result, m_Obj);
    }

    public static interface OnAsyncListener {
        Bitmap asyncImage(Object... datas);

        void onloaded(Bitmap image, Object... datas);
    }
}
