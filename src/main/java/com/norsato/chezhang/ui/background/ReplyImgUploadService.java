/*
 * Uploads the images attached to a stored appeal reply in the background and shows progress in one
 * status-bar notification. onStartCommand loads the reply by the OBJECT_ID extra and the image
 * list from EXTRA_OBJECT, then starts ProcessUpload. ProcessUpload compresses each image, turns it
 * into bytes and sends it through the reply, in list order. On completion the stored reply is
 * removed and, unless the service is already destroyed, it stops and sends a "reply_item"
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
import com.norsato.chezhang.sns.message.AppealReply;
import com.norsato.ui.app.ActivityHelper;
import com.norsato.ui.app.PageHelp;

import java.io.File;
import java.util.List;

public class ReplyImgUploadService extends BaseService {
    //图片路径
    private List<String> m_Uri;
    //回复
    private AppealReply m_Reply;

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
            // One service instance handles a single upload. A start while a reply is loaded only
            // shows a notice; the running upload goes on and stops the service when it is done.
            if (m_Reply != null) {
                showmsg("图片已在上传");
            } else {
                String id = intent.getStringExtra(OBJECT_ID);
                m_Reply = m_DataSource.getPersister(AppealReply.class).get(id);
                m_Uri = intent.getStringArrayListExtra(EXTRA_OBJECT);
                // A missing reply or image list stops the service silently, with no user message,
                // before anything is uploaded.
                if (m_Reply == null || m_Uri == null) stopSelf();
                else {
                    new ProcessUpload(id).execute();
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
        // The layout resource id is used only as a fixed notification id; cancelling and then
        // notifying under it keeps one notice that each call replaces.
        int id = R.layout.route_commont;
        m_Nm.cancel(id);
        notif.icon = R.drawable.icon;
        // Progress notices stay put until replaced. The final one clears on tap and plays the
        // default sound when voice is true.
        if (canclear)
            notif.flags = Notification.FLAG_AUTO_CANCEL;//点击后自动消失
        else
            notif.flags = Notification.FLAG_NO_CLEAR;//不可清除
        if (voice)
            notif.defaults = Notification.DEFAULT_SOUND;
        notif.setLatestEventInfo(this, "回复求助图片上传", content, contentIntent);
        m_Nm.notify(id, notif);
    }

    private class ProcessUpload extends AbstractAsyncTask<Void, String> {
        //回复id
        private String replyid;
        private boolean allSucss = true;

        public ProcessUpload(String id) {
            replyid = id;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                int index = 1;
                for (String uri : m_Uri) {
                    File file;
                    // Entries containing "xianquan" are taken as plain file paths; all others go
                    // through Uri.parse and ActivityHelper to find the file.
                    if (uri.contains("xianquan")) {
                        file = new File(uri);
                    } else {
                        file = ActivityHelper.getImageFile(ReplyImgUploadService.this, Uri.parse(uri));
                    }
                    String filename = file.getName();
                    // Compression happens before the start notice here. A null bitmap leaves succ
                    // false, so that image is reported as failed.
                    Bitmap bm = PageHelp.compressBitmap(file, 800);
                    publishProgress("上传:" + filename);
                    boolean succ = false;
                    if (bm != null) {
                        byte[] data = PageHelp.bitmap2Bytes(bm);
                        succ = m_Reply.uploadReplayImage(data);
                        bm.recycle();
                    }
                    // One failed image only sets allSucss to false, which appends a
                    // partial-failure note to the final notice; the loop continues and the task
                    // returns true.
                    if (!succ) allSucss = false;
                    publishProgress("上传" + filename + (succ ? "成功" : "失败"));
                    index++;
                }

            } catch (Exception e) {
                // An exception abandons the images not yet sent, and onFailure runs instead of
                // onSuccess.
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Called on the UI thread for each publishProgress, giving two notices per image.
            notice(false, values[0], false);
        }

        @Override
        protected void onSuccess() {//通知完成
            // The reply record is removed even when some images failed.
            notice(true, "上传完毕" + (allSucss ? "" : "部分图片上传失败"), true);
            //删除对应回复
            m_DataSource.getPersister(AppealReply.class).remove(replyid);
            if (!isDestroyed()) {
                stopSelf();
                Intent intent = new Intent("reply_item");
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
