/*
 * Shows an account tab inside a tabbed host, either as a logged-in header or as a login prompt
 * when hasLogin() is false. The header holds a nickname, info, a thumbnail icon and four
 * order-count tips. initPage() redraws whichever state applies and is called from onCreate,
 * onResume, result handling, logout and the icon broadcast. Order counts are fetched on a
 * background thread, saved through PageHelp and applied on the UI thread, with two broadcast
 * receivers triggering refreshes. Icons go through a cache keyed by the user's persistence id, and
 * the flags hasEdit, hasEditSmall and m_UseCache force fresh loads after a profile edit.
 */
package com.norsato.chezhang.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.background.PushService;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.user.User;
import com.norsato.scaleView.GestureImageView;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MineActivity extends MyTabActivity implements MyTabActivity.SubActivity, View.OnClickListener,
        AsyncImage.OnAsyncListener {
    public static final Logger _Logger = LoggerFactory.getLogger(MineActivity.class);
    private View m_Unlogin;
    private TextView m_TvMyOrder;
    private TextView m_TvtMyPrivilege;
    private TextView m_TvSettingCenter;
    private TextView m_TvGeton;
    private TextView m_TvWaitGeton;
    private TextView m_TvWaitPay;
    private TextView m_TvGroupaward;
    private TextView m_TvWaitComm;
    private ImageView m_IvUericon;
    private User m_CurUser;// 注销

    /**
     * Passed to loadThumbNailIconImage; it is set false after a profile edit and set back to true
     * only once a thumbnail has loaded.
     */
    private boolean m_UseCache = true;
    /**
     * True while processShowBigLogo's thread runs; onClick checks it so repeated taps on the icon
     * do not start a second load.
     */
    private boolean m_IsLoading;

    private static final int DIAOLGO_LOGINOUT = 1;
    private static final int REQUEST_EDITINFO = 1;
    private static final int REQUEST_LOGOUT = 2;
    /**
     * Set by the edit-info result and cleared after a big icon loads, so the next tap reloads
     * instead of showing the cached big image.
     */
    private boolean hasEdit = false; // 判断是否编辑过用户信息
    /**
     * While true, getHeaderIcon skips the cache and reloads the thumbnail; onloaded and the icon
     * broadcast clear it.
     */
    private boolean hasEditSmall = false;
    private ImageView m_IvSquare; // 缩略图的方框
    private Bitmap bt; // 大头像

    public static final String FILTER_MINE_ORDER = "filter_mine_order"; // 更新订单栏
    public static final String FILTER_MINE_ICON = "filter_mine_icon"; // 更新头像
    /**
     * Refetches order counts when FILTER_MINE_ORDER is broadcast; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    BroadcastReceiver m_UpdateOrderReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (hasLogin()) {
                processValidOrder();
            }
        }
    };

    public void disPatchOnBackPressed() {
        onBackPressed();
    }

    /**
     * On FILTER_MINE_ICON it clears hasEditSmall before redrawing, so initPage shows the cached
     * thumbnail when one exists.
     */
    BroadcastReceiver m_UpdateIconReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (hasLogin()) {
                hasEditSmall = false;
                initPage();
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine);
        initHeader(R.string.mine, false);
        m_Unlogin = findViewById(R.id.lo_un_login);
        m_TvMyOrder = (TextView) findViewById(R.id.tv_myorder);
        m_TvtMyPrivilege = (TextView) findViewById(R.id.tv_myprivilege);
        m_TvSettingCenter = (TextView) findViewById(R.id.tv_settingcenter);
        m_IvUericon = (ImageView) findViewById(R.id.iv_usericon);
        m_TvGroupaward = (TextView) findViewById(R.id.tv_groupaward);
        m_IvSquare = (ImageView) findViewById(R.id.iv_login_square);
        m_TvWaitPay = (TextView) findViewById(R.id.tv_tips_waitting);
        m_TvWaitGeton = (TextView) findViewById(R.id.tv_tips_wait_geton);
        m_TvWaitComm = (TextView) findViewById(R.id.tv_tips_wait_comment);
        m_TvGeton = (TextView) findViewById(R.id.tv_tips_geton);

        findViewById(R.id.btn_tips_waitting).setOnClickListener(this);
        findViewById(R.id.btn_tips_wait_comment).setOnClickListener(this);
        findViewById(R.id.btn_tips_wait_geton).setOnClickListener(this);
        findViewById(R.id.btn_tips_geton).setOnClickListener(this);
        m_Unlogin.setOnClickListener(this);
        m_TvMyOrder.setOnClickListener(this);
        m_TvtMyPrivilege.setOnClickListener(this);
        m_TvSettingCenter.setOnClickListener(this);
        m_IvUericon.setOnClickListener(this);
        m_TvGroupaward.setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
        findViewById(R.id.lo_login).setOnClickListener(this);
        // The page is drawn before the receivers are registered and before the first order fetch,
        // so saved counts from PageHelp show at once.
        initPage();
        registerReceiver(m_UpdateOrderReciver, new IntentFilter(FILTER_MINE_ORDER));
        registerReceiver(m_UpdateIconReciver, new IntentFilter(FILTER_MINE_ICON));
        if (hasLogin()) {
            processValidOrder();
        }
    }

    private void initPage() {
        if (hasLogin()) {
            findViewById(R.id.lo_login).setVisibility(View.VISIBLE);
            findViewById(R.id.lo_un_login).setVisibility(View.GONE);
            findViewById(R.id.v_logoutline).setVisibility(View.VISIBLE);
            TextView nickName = (TextView) findViewById(R.id.tv_nick_name);
            String name = m_LoginUser.getDisplayName();
            nickName.setText(name);
            // Shows the counts last saved by PageHelp; processValidOrder replaces them once fresh
            // ones arrive.
            upDateOderBar(PageHelp.getValidOrderNumber(MineActivity.this));
            TextView v_info = (TextView) findViewById(R.id.tv_user_info);
            v_info.setText(Misc.toString(m_LoginUser.getInfo()));
            findViewById(R.id.btn_logout).setVisibility(View.VISIBLE);
            getHeaderIcon();
        } else {
            findViewById(R.id.lo_login).setVisibility(View.GONE);
            findViewById(R.id.lo_un_login).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_logout).setVisibility(View.GONE);
            findViewById(R.id.v_logoutline).setVisibility(View.GONE);
            m_IvUericon.setImageResource(R.drawable.unlogin);
            m_IvSquare.setVisibility(View.GONE);
            // Logged-out state hides all four count tips, and the icon falls back to the unlogin
            // drawable.
            hideView(m_TvWaitPay, m_TvWaitGeton, m_TvWaitComm, m_TvGeton);
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (m_Unlogin == v) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("fromclass", this.getClass().getName());
            startActivityForResult(intent, 1000);
        } else if (m_TvMyOrder == v) {
            Intent intent = new Intent(this, MyOrderActivity.class);
            startActivity(intent);
        } else if (m_TvSettingCenter == v) {
            Intent intent = new Intent(this, SettingCenterActivity.class);
            startActivity(intent);
        } else if (m_TvtMyPrivilege == v) {
            Intent intent = new Intent(this, MyCouponActivity.class);
            startActivity(intent);
        } else if (id == R.id.btn_logout) {
            showDialog(DIAOLGO_LOGINOUT);
        } else if (id == R.id.lo_login) {
            Intent intent = new Intent(MineActivity.this, MineEditUserinfoActivity.class);
            // The request is started on the parent, so its result goes to the parent activity and
            // reaches onActivityResult here only when forwarded, for example through
            // dispatchActivityResult.
            getParent().startActivityForResult(intent, REQUEST_EDITINFO);
        } else if (m_IvUericon == v && hasLogin()) {
            // The big icon opens only when a thumbnail is already cached under the user's id, no
            // load is running and hasNoNet() is false.
            if (getCache(m_LoginUser.getPersistenceId().getId()) != null && !m_IsLoading && !hasNoNet()) {
                loadBigLogo();
            }
        } else if (m_TvGroupaward == v) {
            Intent intent = new Intent(this, RewardActivity.class);
            startActivity(intent);
        } else if (id == R.id.btn_tips_geton) {
            // The numbers passed to showMyOrders are sent unchanged as the "object" extra of
            // MyOrderWithTypeActivity.
            showMyOrders(12);
        } else if (id == R.id.btn_tips_waitting) {
            showMyOrders(6);
        } else if (id == R.id.btn_tips_wait_geton) {
            showMyOrders(11);
        } else if (id == R.id.btn_tips_wait_comment) {
            // Any other number lists every paid order, the orders that the wait-to-comment tip
            // counts.
            showMyOrders(0);
        }
    }

    /**
     * Loads the full-size icon off the UI thread, then posts back through a view to show it and
     * cache it under the key "big" plus the user's id.
     */
    private void processShowBigLogo() {
        m_IsLoading = true;
        showLoading("大图加载中");
        new Thread(new Runnable() {
            @Override
            public void run() {
                bt = m_LoginUser.loadIconImage(false);
                m_Unlogin.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the finishing check, so it is reset even when
                        // the result is thrown away.
                        m_IsLoading = false;
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        hideLoading();
                        if (bt != null) {
                            putCache("big" + m_LoginUser.getPersistenceId().getId(), bt);
                            showBigLogo(bt);
                            hasEdit = false;
                        } else {
                            showmsg("大图加载失败~");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * After an edit the cached big image is stale, so it reloads; otherwise it uses the cache. For
     * example, an id of 42 looks up the key big42 and loads only when that entry is missing.
     */
    private void loadBigLogo() {
        if (hasEdit) {
            processShowBigLogo();
        } else {
            Bitmap bmp = getCache("big" + m_LoginUser.getPersistenceId().getId());
            if (bmp == null) {
                processShowBigLogo();
            } else {
                showBigLogo(bmp);
            }
        }
    }

    /**
     * Shows the bitmap in a cancelable dialog and puts the screen in full-screen mode. Tapping the
     * image cancels the dialog, and the cancel listener then leaves full-screen mode.
     */
    private void showBigLogo(Bitmap bt) {
        final Dialog dialog = new Dialog(this, R.style.theme_imagediao);
        GestureImageView iv = (GestureImageView) getLayoutInflater().inflate(R.layout.include_image, null);
        iv.setImageBitmap(bt);
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                cancelFullScreen();
            }
        });
        dialog.setContentView(iv);
        dialog.setCancelable(true);

        dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
        // setFullScreen runs after show(); cancelFullScreen in the cancel listener is its
        // counterpart.
        setFullScreen();
    }

    /**
     * Used instead of a direct logout when the user has only a token and no session id; the
     * REQUEST_LOGOUT result redraws the page.
     */
    private void logoutAndSetPass() {
        Intent intent = new Intent(this, LogoutActivity.class);
        startActivityForResult(intent, REQUEST_LOGOUT);
    }

    /**
     * Stops the push service, logs out, redraws the page in the logged-out state and broadcasts so
     * that other screens refresh.
     */
    private void loginout() {
        stopService(new Intent(this, PushService.class));
        m_SystemService.logout();
        initPage();
        onEventLog("LOGOUT", null);
        sendBroadcast(new Intent("recive_allmsg"));
        sendBroadcast(new Intent("update_recommend"));
    }

    public void dispatchNewIntent(Intent intent) {
        onNewIntent(intent);
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        getParent().moveTaskToBack(true);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_LOGIN == requestCode || REQUEST_LOGOUT == requestCode) {
            initPage();
        } else if (REQUEST_EDITINFO == requestCode) {
            hasEdit = true;
            hasEditSmall = true; // 更新小头像
            m_UseCache = false;
            if (resultCode == RESULT_OK) {
                m_SystemService.reloadUserMsg(m_LoginUser.getPersistenceId().getId());
                initPage();
            }
            loadheader();
        }
    }

    /**
     * Runs on a new thread. With network it first updates the orders and broadcasts
     * update_recommend, then reads the four counts. Any exception is logged and the bar is left
     * unchanged.
     */
    private void processValidOrder() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (hasLogin()) {
                    try {
                        if (!hasNoNet()) {
                            m_LoginUser.updateOrders(true);
                            sendBroadcast(new Intent("update_recommend"));
                        }
                        final int[] tips = m_LoginUser.loadOrderTips();

                        // No post happens when there are no counts or the activity is already
                        // ending.
                        if (null == tips || isFinishing() || isDestroyed()) {
                            return;
                        }
                        m_TvMyOrder.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the activity may finish between posting
                                // and running.
                                if (isFinishing() || isDestroyed()) {
                                    return;
                                }

                                PageHelp.setValidOrderNumber(getApplicationContext(), tips);
                                MineActivity.this.upDateOderBar(tips);
                            }
                        });
                    } catch (Exception e) {
                        BuyApplication._Logger.error("更新订单失败，" + e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Accepts only a four-element array, in the order wait-pay, wait-geton, wait-comment and
     * geton; null or another length leaves the views as they are. For example, {2,0,1,5} shows 2,
     * 0, 1 and 5 and makes all four visible.
     */
    private void upDateOderBar(int[] tips) {
        if (null != tips && 4 == tips.length) {
            m_TvWaitPay.setText(Misc.toString(tips[0]));
            m_TvWaitGeton.setText(Misc.toString(tips[1]));
            m_TvWaitComm.setText(Misc.toString(tips[2]));
            m_TvGeton.setText(Misc.toString(tips[3]));
            showView(m_TvWaitPay, m_TvWaitGeton, m_TvWaitComm, m_TvGeton);
        }
    }

    private void showMyOrders(int type) {
        Intent intent = new Intent(this, MyOrderWithTypeActivity.class);
        intent.putExtra("object", type);
        startActivity(intent);
    }

    /**
     * 获取头像 先判断当前页面是否更改过头像
     */
    private void getHeaderIcon() {
        // The thumbnail is kept in the cache under the plain user id, while the big image uses the
        // "big" prefix.
        if (hasEditSmall) {
            loadheader();
        } else {
            Bitmap bmp = getCache(m_LoginUser.getPersistenceId().getId());
            if (null != bmp) {
                m_IvUericon.setImageBitmap(bmp);
                m_IvSquare.setVisibility(View.VISIBLE);
            } else {
                loadheader();
            }
        }
    }

    /**
     * A new AsyncImage is created for each call; its result comes back through onloaded with this
     * activity as the listener.
     */
    private void loadheader() {
        AsyncImage ai = new AsyncImage(this, m_IvUericon, m_LoginUser);
        ai.setListener(this);
        ai.execute();
    }

    @Override
    public void onloaded(Bitmap bitmap, Object... obj) {
        // A null bitmap, or one that arrives after logout, is ignored, so the flags stay set and
        // the next redraw tries again.
        if (null != bitmap && hasLogin()) {
            hasEditSmall = false;
            putCache(m_LoginUser.getPersistenceId().getId(), bitmap);
            m_IvUericon.setImageBitmap(bitmap);
            m_IvSquare.setVisibility(View.VISIBLE);
            m_UseCache = true;
        }
    }

    @Override
    public Bitmap asyncImage(Object... obj) {
        // Returns null when there is no logged-in user; otherwise it honors m_UseCache.
        return m_LoginUser != null ? m_LoginUser.loadThumbNailIconImage(m_UseCache) : null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Builds the logout confirmation for showDialog(DIAOLGO_LOGINOUT); other ids go to the
        // superclass.
        if (DIAOLGO_LOGINOUT == id) {
            AlertDialog alert = new AlertDialog(this, null, "确认要退出登录吗？");
            alert.setPostiveText("退出");
            alert.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
                public void onPositiveClick(View view, AlertDialog alertDialog) {
                    // The user is read again at the moment of confirmation rather than when the
                    // dialog was built.
                    m_CurUser = m_SystemService.getCurrentUser();
                    if (m_CurUser.isOnlyTokenLogin() && Misc.isEmpty(m_CurUser.getSessionId())) {
                        logoutAndSetPass();
                    } else {
                        loginout();
                    }
                }
            });
            dialog = alert.create_2();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Unregisters both receivers registered in onCreate.
     */
    protected void onDestroy() {
        unregisterReceiver(m_UpdateOrderReciver);
        unregisterReceiver(m_UpdateIconReciver);
        super.onDestroy();
    }

    /**
     * Starts at construction time, so a resume within ten seconds of creation does not fetch
     * counts again.
     */
    private long m_LastUpdateTime = System.currentTimeMillis();

    protected void onResume() {
        super.onResume();

        // Within ten seconds of the last refresh, a logged-in resume returns before initPage. For
        // example, a resume 4 s later (4000 < 10000) changes nothing, while one 12 s later reloads
        // the counts, saves them and redraws the page. A logged-out resume always reaches
        // initPage.
        if (hasLogin()) {
            long cur = System.currentTimeMillis();
            if (cur - m_LastUpdateTime < 10 * 1000) {
                return;
            }
            m_LastUpdateTime = cur;
            int[] tips = m_LoginUser.loadOrderTips();
            PageHelp.setValidOrderNumber(getApplicationContext(), tips);
            upDateOderBar(tips);
        }
        initPage();
    }
}
