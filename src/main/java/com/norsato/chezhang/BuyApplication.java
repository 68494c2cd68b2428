package com.norsato.chezhang;

import logging.core.Logger;
import logging.core.LoggerFactory;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.norsato.location.MyLocationProvider;
import com.norsato.chezhang.wxapi.WXShareHelper;
import com.norsato.tern.util.StringUtil;
import com.norsato.tern.util.TaskScheduler;
import com.norsato.ui.app.AppNotifier;

import java.io.File;

public class BuyApplication extends Application {
    private static Activity currentActivity;

    public final static Logger logger = LoggerFactory.forClass(BuyApplication.class);
    public static final Logger lifeLogger = LoggerFactory.named("app_life");

    AppCore appCore;
    MyLocationProvider localStore;
    WXShareHelper wechatApi;

    AppNotifier uiApp;
    private SharedPreferences preferences;
    private Thread.UncaughtExceptionHandler exceptionHandler;

    public static void setCurrentActivity(Activity activity) {
            BuyApplication.currentActivity = activity;
    }
    public BuyApplication() {
        exceptionHandler = new CrashHandler(this);
        uiApp = new AppNotifier(this);

        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    public final synchronized AppCore initCore() {
        if (preferences == null) {
            preferences = this.getApplicationContext().getSharedPreferences("share_value", MODE_PRIVATE);
        }
        if (appCore == null) {
            appCore = AppCore.create(this);
            LoggerFactory.configure("xianquan" + File.separator + "log",
                    "xianquan", appCore.getVersion());
            final String logDir = Environment.getExternalStorageDirectory() + File.separator+ "xianquan" + File.separator  ;
            final String imgDir = logDir +"images"+ File.separator;

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                final File log = new File(logDir);
                if (!log.exists()) {
                    log.mkdir();
                }
                final File imgLog = new File(imgDir);
                if (!imgLog.exists()) {
                    imgLog.mkdir();
                }
            }
        }

        final SyncTask task = new SyncTask(this);//统计文件同步到线上
        final TaskScheduler scheduler =appCore.getTaskScheduler();
        scheduler.schedule(task, 0, 60*1000, 24*60*60*1000);

        return appCore;
    }

    public final void quit() {
        appCore.release();
    }

    @Override
    public void onTerminate() {
        appCore.release();

        super.onTerminate();
    }

    public final synchronized MyLocationProvider getLocationProvider() {
        if (localStore == null) {
            localStore = new MyLocationProvider(this);
        }
        return localStore;
    }

    public final AppNotifier getUiApp() {
        return uiApp;
    }

    public final String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni == null || !ni.isAvailable() ? "none" : StringUtil.toString(ni.getExtraInfo());
    }

    public final synchronized WXShareHelper getWechatApi() {
        if (wechatApi == null) {
            wechatApi = new WXShareHelper(this);
        }
        return wechatApi;
    }

}
