/*
 * Uploads images for a stored station in the background and shows progress in one status-bar
 * notification that opens StationImagesActivity for that station. onStart loads the station by the
 * OBJECT_ID extra, the image type from "image_type" and the image list from EXTRA_OBJECT, then
 * starts ProcessUpload. ProcessUpload compresses each image and sends it through the station with
 * the image type. On success it broadcasts "broadcast_updateroutedetail", shows a notice asking
 * the user to wait for review, and stops the service. Unlike the other upload services, the
 * station record is kept.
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
import com.norsato.chezhang.traffic.StationInRoute;
import com.norsato.chezhang.ui.StationImagesActivity;
import com.norsato.ui.app.ActivityHelper;
import com.norsato.ui.app.PageHelp;

import java.io.File;
import java.util.List;

/**
 * 上传站点图片
 */
public class StationImagesUploadService extends BaseService {
    //图片路径
    private List<String> m_Uri;
    //站点
    private StationInRoute m_Station;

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
    public void onStart(Intent intent, int startId) {
        // A station already loaded means an upload is under way; the new start only shows a notice
        // and calls stopSelf.
        if (m_Station != null) {
            showmsg("正在上传站点图片");
            stopSelf();
        } else {
            String stationId = intent.getStringExtra(OBJECT_ID);
            // -1 is passed on unchanged when the intent has no image type.
            int imageType = intent.getIntExtra("image_type", -1);
            m_Station = m_DataSource.getPersister(StationInRoute.class).get(stationId);
            if (m_Station == null) {
                stopSelf();
            } else {
                m_Uri = intent.getStringArrayListExtra(EXTRA_OBJECT);
                if (m_Uri == null) {
                    // Without an image list nothing is uploaded and the service stops.
                    stopSelf();
                } else new ProcessUpload(stationId, imageType).execute();
            }
        }
    }

    /**
     * 通知启动
     *
     * @param canclear
     * @param voice
     */
    private void notice(boolean canclear, String content, boolean voice) {
        Notification notif = new Notification();
        Intent intent = new Intent(this, StationImagesActivity.class);
        // The station id travels in EXTRA_OBJECT, so tapping the notice opens that station's
        // images. This is why m_Station must be loaded before the first notice.
        intent.putExtra(EXTRA_OBJECT, m_Station.getPersistenceId().getId());
        // FLAG_UPDATE_CURRENT makes the existing pending intent take the newest extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A fixed id, so each notice cancels and replaces the previous one.
        int id = 10001;
        m_Nm.cancel(id);
        notif.icon = R.drawable.icon;
        if (canclear)
            notif.flags = Notification.FLAG_AUTO_CANCEL;//点击后自动消失
        else
            notif.flags = Notification.FLAG_NO_CLEAR;//不可清除
        if (voice)
            notif.defaults = Notification.DEFAULT_SOUND;
        notif.setLatestEventInfo(this, "站点图片上传", content, contentIntent);
        m_Nm.notify(id, notif);
    }

    private class ProcessUpload extends AbstractAsyncTask<Void, String> {
        //站点id
        private String stationId;
        private boolean allSucss = true;
        private int imageType;

        public ProcessUpload(String id, int type) {
            stationId = id;
            imageType = type;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                int index = 1;
                for (String uri : m_Uri) {
                    File file;
                    // Entries containing "xianquan" are opened as file paths; others are parsed as
                    // URIs and resolved through ActivityHelper.
                    if (uri.contains("xianquan")) {
                        file = new File(uri);
                    } else {
                        file = ActivityHelper.getImageFile(StationImagesUploadService.this, Uri.parse(uri));
                    }
                    String filename = file.getName();
                    publishProgress("上传:" + filename);
                    // A null result from compression at 800 leaves succ false, so that image
                    // counts as failed without aborting the loop.
                    Bitmap bm = PageHelp.compressBitmap(file, 800);
                    boolean succ = false;
                    if (bm != null) {
                        byte[] data = PageHelp.bitmap2Bytes(bm);
                        succ = m_Station.upLoadStationImage(data, imageType);
                        bm.recycle();
                    }
                    // Failed images only change the wording of the final notice; the task still
                    // returns true and onSuccess runs.
                    if (!succ) allSucss = false;
                    publishProgress("上传" + filename + (succ ? "成功" : "失败"));
                    index++;
                }

            } catch (Exception e) {
                // Any exception stops the loop, and onFailure shows the failure notice.
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread once per publishProgress: one notice when an image starts and
            // one for its result.
            notice(false, values[0], false);
        }

        @Override
        protected void onSuccess() {
            //上传成功重新读取图片列表
            sendBroadcast(new Intent("broadcast_updateroutedetail"));
            //通知完成
            notice(true, "上传完毕" + (allSucss ? "" : "部分图片上传失败") + ",请等候小编审核", true);
            // onPostExecute already skips onSuccess on a destroyed service, so this check guards
            // stopSelf a second time.
            if (!isDestroyed()) {
                stopSelf();
            }
        }

        @Override
        protected void onFailure() {
            notice(true, "因意外情况导致图片上传失败！", true);
            if (!isDestroyed()) {
                stopSelf();
            }
        }
    }
}
