/*
 * Uploads a set of images for one community vehicle in the background and reports progress through
 * a single status-bar notification. onStart loads the vehicle by id and reads the list of image
 * strings from the starting intent, then runs ProcessUpload, which compresses and uploads each
 * image in turn. Every message goes through notice, which reads m_Vehicle, so the vehicle must be
 * set before the task starts.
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
import com.norsato.chezhang.traffic.CommunityVehicle;
import com.norsato.chezhang.ui.BusImagesActivity;
import com.norsato.ui.app.ActivityHelper;
import com.norsato.ui.app.PageHelp;

import java.io.File;
import java.util.List;

public class VehicleImagesUploadService extends BaseService {
    private List<String> m_Uri;
    private CommunityVehicle m_Vehicle;
    private NotificationManager m_Nm;

    public IBinder onBind(Intent intent) {
        setForeground(true);
        return null;
    }

    public void onCreate() {
        super.onCreate();
        m_Nm = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * A non-null m_Vehicle means an upload is already running, so a second start only shows a
     * message and stops. A missing vehicle or image list also stops the service, and the image
     * type defaults to -1.
     */
    public void onStart(Intent intent, int startId) {
        if (m_Vehicle != null) {
            showmsg("正在上传车辆图片");
            stopSelf();
        } else {
            String id = intent.getStringExtra("object_id");
            int type = intent.getIntExtra("image_type", -1);
            m_Vehicle = m_DataSource.getPersister(CommunityVehicle.class).get(id);
            if (m_Vehicle == null)
                stopSelf();
            else {
                m_Uri = intent.getStringArrayListExtra("object");
                if (m_Uri == null)
                    stopSelf();
                else
                    new ProcessUpload(id, type).execute();
            }
        }
    }

    private class ProcessUpload extends AbstractAsyncTask<Void, String> {
        private String vehecleId;
        private int imageType;
        /**
         * Cleared by any single failed image, so the final message can report a partial failure
         * while the loop keeps going.
         */
        private boolean allSucss = true;

        public ProcessUpload(String id, int type) {
            vehecleId = id;
            imageType = type;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                for (String i : m_Uri) {
                    File file;
                    // Strings containing "xianquan" are used as plain file paths, and anything
                    // else is parsed as a Uri and resolved to a file.
                    if (i.contains("xianquan"))
                        file = new File(i);
                    else file = ActivityHelper.getImageFile(VehicleImagesUploadService.this, Uri.parse(i));
                    String filename = file.getName();
                    publishProgress("上传:" + filename);
                    boolean succ = false;
                    Bitmap bm = PageHelp.compressBitmap(file, 800);
                    if (bm != null) {
                        byte[] datas = PageHelp.bitmap2Bytes(bm);
                        succ = m_Vehicle.upLoadVehicleImage(datas, imageType);
                        // Freed once its bytes are taken, so only one decoded bitmap is held at a
                        // time.
                        bm.recycle();
                    }
                    if (!succ)
                        allSucss = false;
                    publishProgress("上传" + filename + (succ ? "成功" : "失败"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            notice(false, values[0], false);
        }

        @Override
        protected void onSuccess() {
            // The broadcast lets listeners refresh, and the final notice can be cleared and plays
            // a sound, unlike the silent, fixed progress notices.
            sendBroadcast(new Intent("broadcast_updateroutedetail"));
            notice(true, "上传完毕" + (allSucss ? "" : "部分图片上传失败")+",已上传图片需等候小编审核", true);
            if (!isDestroyed())
                stopSelf();
        }

        @Override
        protected void onFailure() {
            notice(true, "因意外情况导致图片上传失败！", true);
            if (!isDestroyed())
                stopSelf();
        }

    }

    private void notice(boolean canclear, String msg, boolean voice) {
        Notification notif = new Notification();
        Intent intent = new Intent(VehicleImagesUploadService.this, BusImagesActivity.class);
        intent.putExtra("object", m_Vehicle.getPersistenceId().getId());
        // FLAG_UPDATE_CURRENT keeps the vehicle id extra current, so a tap opens BusImagesActivity
        // for this vehicle.
        PendingIntent pi = PendingIntent.getActivity(VehicleImagesUploadService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // With a fixed id, each call replaces the previous notice instead of adding another.
        int id = 10002;
        m_Nm.cancel(id);// 先撤销前一个
        notif.icon = R.drawable.icon;// 设置图标
        if (canclear)
            notif.flags = Notification.FLAG_AUTO_CANCEL;
        else notif.flags = Notification.FLAG_NO_CLEAR;
        if (voice)
            notif.defaults = Notification.DEFAULT_SOUND;
        notif.setLatestEventInfo(VehicleImagesUploadService.this, "车辆图片上传", msg, pi);
        m_Nm.notify(id, notif);
    }
}
