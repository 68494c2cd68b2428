/*
 * A splash screen that waits briefly on a background thread, restores the session and then hands
 * control to the UI thread to open the next screen. The thread either auto-logs-in a stored
 * non-system user or installs the system user. It then posts a message with arg1 set to 1, and the
 * handler opens the intro screen on first start or the main screen otherwise, then finishes this
 * one. City data is refreshed on a separate thread when a network is available.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norsato.chezhang.R;
import com.norsato.chezhang.background.PushService;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.user.UserService;

public class WelcomeActivity extends FragmentBaseActivity {

    /**
     * The handler is created with the activity on the main thread, so handleMessage runs there and
     * can start activities; only arg1 == 1 triggers navigation.
     */
    private Handler m_Handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.arg1 == 1) {
                // firststart defaults to true, so a missing preference leads to the introduction
                // screen.
                boolean isFirstStart = m_Sp.getBoolean("firststart", true);
                Intent intent = new Intent(WelcomeActivity.this,
                        isFirstStart ? FunctionIntroduceActivity.class
                                : MainActivity.class);
                startActivity(intent);
                finish();
            }
        }

    };

    private Thread m_MainThread = new Thread(new Runnable() {

        @Override
        public void run() {

            try {
                // Waits 800 ms, so the welcome layout stays up at least that long; an interrupt
                // simply ends the wait early.
                Thread.sleep(800);
            } catch (InterruptedException e) {
                // ignore
            }
            User user = m_SystemService.getCurrentUser();
            // A stored non-system user is logged in again; otherwise the system user from
            // UserService is installed through initUser.
            if (user != null && !user.isSystemUser()) {
                autoLogin(user);
            } else {
                UserService userService = m_DataSource
                        .getService(UserService.class);
                user = userService.getSystemUser();
                m_SystemService.initUser(user);
            }
            Message msg = m_Handler.obtainMessage();
            msg.arg1 = 1;
            m_Handler.sendMessage(msg);
            // Icon caching runs after the navigation message is posted, so it may still be running
            // when the next screen opens. The keys are the user id and "big" plus the id.
            if (hasLogin() && (m_LoginUser.getIconId() != null)) {
                String key = m_LoginUser.getPersistenceId().getId();
                putCache(key, m_LoginUser.loadThumbNailIconImage(true));
                putCache("big" + key, m_LoginUser.loadIconImage(true));
            }
        }

    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome);

        // A Thread can be started only once, so this runs once per activity instance.
        m_MainThread.start();

        updateCitys();
    }

    private void autoLogin(User user) {
        m_SystemService.autoLogin(user);

        startService(new Intent(this, PushService.class));
    }

    private void updateCitys() {
        // Skipped when there is no network; otherwise it runs alongside the splash thread.
        if (!hasNoNet()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    m_SystemService.updateCitys();
                }
            }).start();
        }
    }

}
