/*
 * Uploads the images attached to a stored appeal message in the background and reports progress
 * through one status-bar notification. onStartCommand loads the message by the OBJECT_ID extra and
 * the image list from EXTRA_OBJECT, then starts ProcessUpload. ProcessUpload compresses, converts
 * and sends each image through the message, one at a time. On completion the stored message is
 * removed, and unless the service is already destroyed it stops and sends a "questions_item"
 * broadcast. An exception ends in a failure notice and a stop.
 */
package com.norsato.chezhang.ui.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;

import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.AppealMessage;
import com.norsato.ui.app.ActivityHelper;
import com.norsato.ui.app.PageHelp;

import java.io.File;
import java.util.List;

public class QuestionImgUploadService extends BaseService {
    //图片路径
    private List<String> m_Uri;
    //求助消息
    private AppealMessage m_AppealMsg;

    private NotificationManager m_Nm;

    @Override
    public IBinder onBind(Intent arg0) {
        setForeground(true);
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        m_Nm = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            // One service instance handles a single upload. A start while a message is loaded only
            // shows a notice; the running upload goes on and stops the service when it is done.
            if (m_AppealMsg != null) {
                showmsg("图片已在上传");
            } else {
                String appealmsgid = intent.getStringExtra(OBJECT_ID);
                m_AppealMsg = m_DataSource.getPersister(AppealMessage.class).get(appealmsgid);
                m_Uri = intent.getStringArrayListExtra(EXTRA_OBJECT);
                // A missing record or a missing list aborts before any upload, so ProcessUpload
                // can rely on both being present.
                if (m_AppealMsg == null || m_Uri == null) {
                    showmsg("数据丢失，图片上传失败");
                    stopSelf();
                } else {
                    new ProcessUpload(appealmsgid).execute();
                }
            }
        }
        return result;
    }

    /**
     * 通知启动
     *
     * @param canclear
     * @param voice
     */
    private void notice(boolean canclear, String content, boolean voice) {

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        Notification notif = new Notification();
        int id = R.layout.route_commont;
        // The layout resource id serves only as a fixed notification id; cancelling and then
        // notifying under it leaves a single notice that each update replaces.
        m_Nm.cancel(id);
        notif.icon = R.drawable.icon;
        // Progress notices cannot be cleared. The final notice clears on tap and, with voice set,
        // plays the default sound.
        if (canclear)
            notif.flags = Notification.FLAG_AUTO_CANCEL;//点击后自动消失
        else
            notif.flags = Notification.FLAG_NO_CLEAR;//不可清除
        if (voice)
            notif.defaults = Notification.DEFAULT_SOUND;
        notif.setLatestEventInfo(this, "发表求助图片上传", content, contentIntent);
        m_Nm.notify(id, notif);
    }

    private class ProcessUpload extends AbstractAsyncTask<Void, String> {
        //问题id
        private String appealmsgid;
        private boolean allSucss = true;

        public ProcessUpload(String id) {
            appealmsgid = id;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {

                int index = 1;
                for (String uri : m_Uri) {
                    File file;
                    // Paths containing "xianquan" are opened directly as files; any other entry is
                    // parsed as a URI and resolved through ActivityHelper.
                    if (uri.contains("xianquan")) {
                        file = new File(uri);
                    } else {
                        file = ActivityHelper.getImageFile(QuestionImgUploadService.this, Uri.parse(uri));
                    }
                    String filename = file.getName();
                    publishProgress("上传:" + filename);
                    // 800 is passed as the size limit; a null bitmap counts as a failed image
                    // rather than an error.
                    Bitmap bm = PageHelp.compressBitmap(file, 800);
                    boolean succ = false;
                    if (bm != null) {
                        byte[] data = PageHelp.bitmap2Bytes(bm);
                        succ = m_AppealMsg.uploadAppealImage(data);
                        bm.recycle();
                    }
                    // A failed image does not stop the loop. allSucss only adds a partial-failure
                    // note to the final notice, and the task still returns true.
                    if (!succ) allSucss = false;
                    publishProgress("上传" + filename + (succ ? "成功" : "失败"));
                    index++;
                }

            } catch (Exception e) {
                // Any exception abandons the remaining images and sends the task to onFailure.
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread for each publishProgress, so each image shows two notices: its
            // start, then its outcome.
            notice(false, values[0], false);
        }

        @Override
        protected void onSuccess() {
            //通知完成
            notice(true, "上传完毕" + (allSucss ? "" : "部分图片上传失败"), true);
            //删除对应问题
            m_DataSource.getPersister(AppealMessage.class).remove(appealmsgid);
            // The stored message has already been removed at this point, even if some images
            // failed.
            if (!isDestroyed()) {
                stopSelf();
                Intent intent = new Intent("questions_item");
                sendBroadcast(intent);
            }
        }

        @Override
        protected void onFailure() {
            notice(true, "因意外情况导致图片上传失败！", true);
            // The service ends as after a success, so a later start can upload again.
            stopSelf();
        }
    }
}
