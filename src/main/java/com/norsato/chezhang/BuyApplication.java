/*
 * Application subclass that installs CrashHandler as the process-wide uncaught-exception handler
 * on construction. It lazily creates the data source, the location provider and the SendToWX
 * helper under the instance lock. quit destroys the data source so the next getDataSource builds a
 * new one, and onTerminate calls quit. getLogData and delLogFile read and remove the same private
 * error log that CrashHandler appends to.
 */
package com.norsato.chezhang;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.app.Activity;
import android.app.Application;

import com.norsato.location.MyLocationProvider;
import com.norsato.chezhang.wxapi.SendToWX;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BuyApplication extends Application {
    private Activity m_CurActivity;

    public final static Logger _Logger = LoggerFactory.getLogger(BuyApplication.class);
    public static final Logger _AppLifeLogger = LoggerFactory.getLogger("app_life");

    /**
     * 错误日志文件（在应用私有目录），意见反馈时上传
     */
    static final String LOG_FILE = "error.log";

    DataSource m_DataSource;
    MyLocationProvider locationProvider;
    SendToWX wechatApi;

    ErrorHandler m_ErrorHandler;
    private Thread.UncaughtExceptionHandler exceptionHandler;

    public void setCurActivity(Activity activity) {
            m_CurActivity = activity;
    }
    public BuyApplication() {
        // CrashHandler is built before it is installed, so its constructor captures the previous
        // default handler rather than itself.
        exceptionHandler = new CrashHandler(this);
        m_ErrorHandler = new ErrorHandler(this);

        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    /**
     * 数据源，第一次调用时创建
     */
    public final synchronized DataSource getDataSource() {
        // Lazily created under the instance lock, so concurrent callers share one instance until
        // quit clears it.
        if (m_DataSource == null) {
            m_DataSource = DataSource.newInstance(this);
        }
        return m_DataSource;
    }

    /**
     * 释放数据源（关闭数据库）；之后的getDataSource重新创建
     */
    public final synchronized void quit() {
        if (m_DataSource != null) {
            m_DataSource.destroy();
            m_DataSource = null;
        }
    }

    @Override
    public void onTerminate() {
        quit();

        super.onTerminate();
    }

    public final synchronized MyLocationProvider getLocationProvider() {
        if (locationProvider == null) {
            locationProvider = new MyLocationProvider(this);
        }
        return locationProvider;
    }

    public final ErrorHandler getErrorHandler() {
        return m_ErrorHandler;
    }

    public final synchronized SendToWX getSendToWX() {
        if (wechatApi == null) {
            wechatApi = new SendToWX(this);
        }
        return wechatApi;
    }

    /**
     * 错误日志内容，没有日志时返回null
     */
    public final byte[] getLogData() {
        File log = new File(getFilesDir(), LOG_FILE);
        if (!log.exists() || log.length() == 0) {
            return null;
        }
        // The buffer is sized from the file length cast to int. The loop keeps reading because a
        // single read may return fewer bytes, and it stops at end of stream, leaving any unread
        // tail as zeros.
        byte[] data = new byte[(int) log.length()];
        try {
            FileInputStream in = new FileInputStream(log);
            try {
                int off = 0;
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            _Logger.warn(e.toString(), e);
            // A read failure is reported the same way as a missing log, with null.
            return null;
        }
        return data;
    }

    /**
     * 删除错误日志
     */
    public final void delLogFile() {
        // Removes the file from the app's private files directory, where CrashHandler writes it.
        deleteFile(LOG_FILE);
    }

}
