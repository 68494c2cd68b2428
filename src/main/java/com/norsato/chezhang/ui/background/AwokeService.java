/*
 * Keeps alarms in step with the logged-in user's local orders that have not been travelled yet.
 * The first start command creates a polling thread that reruns updateAwoke every ten minutes until
 * destroy. A start intent carrying "updaterightnow" also runs it at once in an async task.
 * updateAwoke is synchronized, so the two paths never interleave, and m_UpldateNow makes the
 * poller skip its rounds while that flag is set.
 */
package com.norsato.chezhang.ui.background;

import android.content.Intent;
import android.os.IBinder;

import com.norsato.chezhang.system.Awoker;
import com.norsato.chezhang.ticket.Order;
import com.norsato.ui.app.PageHelp;

import java.util.Collections;
import java.util.List;

/**
 * 定时检查未出行订单并设置闹钟
 */
public class AwokeService extends BaseService {

    //线程检测
    private Thread m_ScanThread;
    //是否更新
    private boolean m_UpldateNow;
    //闹钟设置选择
    private int m_AwokeTimeType;
    //更新用户推送请求
    private ProcessAwokeUpdate m_ProcessAwokeUpdate;
    //结束
    private boolean m_Destroyed;

    @Override
    public IBinder onBind(Intent arg0) {
        setForeground(true);
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The base onStartCommand reaches onStart, and this class calls it only after starting the
        // polling thread.
        tryUpdateNow(intent);
    }

    /**
     * Activity传入数据，触发立即更新
     *
     * @param intent
     */
    private void tryUpdateNow(Intent intent) {
        if (intent == null) return;
        // A missing extra counts as false, so an ordinary start only makes sure the poller is
        // running.
        m_UpldateNow = intent.getBooleanExtra("updaterightnow", false);
        if (m_UpldateNow) {//收到更新指令
            m_ProcessAwokeUpdate = new ProcessAwokeUpdate();
            m_ProcessAwokeUpdate.execute();
        }
    }

    /**
     * 获取未出行订单，设置闹钟或取消闹钟。
     */
    private synchronized void updateAwoke() {
        //闹钟设置选择
        boolean toggle = PageHelp.getToggleAwoke(this);
        // Read once per pass and applied to every order registered in that pass.
        m_AwokeTimeType = m_SystemService.getAssistantTime();
        List<Order> list = getAwokeOrder();
        for (Order order : list) {
            // Existing alarms are looked up by the ordinal of the order's persistence id.
            Awoker ak = m_DataSource.getPersister(Awoker.class).get(order.getPersistenceId().getOrdinal());
            if (ak == null) {//没有则新建一个
                ak = m_SystemService.addAwoker(order, toggle);
            }

            // An alarm that has not triggered is registered again on each pass. A triggered one is
            // touched only when the toggle has changed, and then its timestamp is renewed.
            if (!ak.hasTriggered())
                PageHelp.registerAwoker(ak, m_Ctx, m_AwokeTimeType, order);
            else {//修改提示方向了，重新记录
                if (ak.getToggleState() != toggle) {
                    ak.setToggle(toggle);
                    ak.markTimestamp();
                }
            }
        }

        // Cleared here so the polling thread resumes its rounds after an immediate update.
        m_UpldateNow = false;
    }

    /**
     * 获取当前用户本地可出行订单
     *
     * @return
     */
    private List<Order> getAwokeOrder() {
        List<Order> list = m_LoginUser.getLocalOrders(11);//未出行订单
        // A null list becomes an empty one, so updateAwoke then does nothing.
        if (list == null) return Collections.emptyList();
        return list;
    }

    private class ProcessAwokeUpdate extends AbstractAsyncTask<Void, Void> {

        @Override
        protected Boolean doInBackground(Void... arg0) {
            if (hasLogin())
                try {
                    updateAwoke();
                } catch (Exception e) {
                    // A failed immediate update still clears the flag; otherwise the poller would
                    // keep skipping its rounds.
                    m_UpldateNow = false;
                }
            // The null result makes the base onPostExecute call onFailure, which this task leaves
            // empty.
            return null;
        }
    }

    @Override
    public void onDestroy() {
        m_Destroyed = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //轮训线程
        if (null == m_ScanThread) {
            // Created only once per service instance; later start commands find it set and reuse
            // it.
            m_ScanThread = new Thread("ScanThread") {
                public void run() {
                    while (!m_Destroyed) {
                        if (hasLogin())
                            try {
                                if (!m_UpldateNow) {
                                    updateAwoke();
                                }
                            } catch (Exception e) {
                                m_UpldateNow = false;
                            }
                        // Waits on the thread object's own monitor for 10 × 60 × 1000 = 600000 ms,
                        // then m_Destroyed is checked again before the next round.
                        synchronized (this) {
                            try {
                                //10分钟检查一次
                                this.wait(10 * 60 * 1000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            };
            m_ScanThread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
