/*
 * Common base for the app's background services. onCreate fetches the application context, data
 * source, system service and current user and initialises login, so subclasses must call
 * super.onCreate before using these fields. AbstractAsyncTask runs work off the UI thread. Back on
 * the UI thread it routes the Boolean result to onSuccess or onFailure, and it skips both once the
 * task is cancelled or the service is destroyed.
 */
package com.norsato.chezhang.ui.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.user.User;
import com.norsato.ui.app.PageHelp;

public class BaseService extends Service {
    //绑定封闭键
    protected final static String EXTRA_UNITE_ID = "unite_id";
    //绑定对象
    protected final static String EXTRA_OBJECT = "object";
    //对象id
    protected final static String OBJECT_ID = "object_id";

    //执行体上下文
    protected Context m_Ctx;
    //数据源
    protected DataSource m_DataSource;
    //当前用户
    protected User m_LoginUser;
    //业务处理
    public SystemService m_SystemService;

    private boolean m_Destroyed = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        m_Ctx = getApplicationContext();
        m_DataSource = getBuyApplication().getDataSource();
        m_SystemService = m_DataSource.getService(SystemService.class);
        m_LoginUser = m_SystemService.getCurrentUser();
        User.initLogin(m_LoginUser, m_DataSource, m_SystemService);
    }

    protected BuyApplication getBuyApplication() {
        return (BuyApplication) getApplication();
    }

    public void showmsg(String msg) {
        PageHelp.showMsg(this, msg, 0);
    }

    public void showmsg(int msg) {
        PageHelp.showMsg(this, msg, 0);
    }

    protected boolean hasLogin() {
        // The current user is read again on each call, so m_LoginUser follows changes made after
        // onCreate; a system user does not count as logged in.
        m_LoginUser = m_SystemService.getCurrentUser();
        return null != m_LoginUser && !m_LoginUser.isSystemUser();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        m_Destroyed = true;
    }

    protected boolean isDestroyed() {
        return m_Destroyed;
    }

    protected abstract class AbstractAsyncTask<Params, Progress> extends AsyncTask<Params, Progress, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // onUiOption runs on every completion, even when the task was cancelled or the service
            // destroyed.
            onUiOption();
            if (isCancelled() || isDestroyed()) {
                return;
            } else if (result != null && result) {
                onSuccess();
            } else {
                onFailure();
            }
        }

        protected void onSuccess() {
        }

        protected void onFailure() {
        }

        protected void onCancel() {
        }

        protected void onUiOption() {

        }
    }
}
