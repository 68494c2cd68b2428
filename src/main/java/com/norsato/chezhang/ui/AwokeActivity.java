/*
 * Shows an alarm screen for a stored Awoker reminder, looked up by the "aid" extra. The screen
 * closes at once if the reminder is missing or switched off. Comment-type reminders show a dialog
 * that leads to the route comment screen. Every other type shows a ride reminder, and for an order
 * with an outbound coach a background thread also prepares a comment conversation and a weather
 * message. Both paths call play(), which wakes the screen, vibrates and loops a ringtone. Each
 * dialog button calls cancelAwoke, which stops the alarm and persists the reminder as triggered
 * before the activity finishes; the wake lock is released in onDestroy.
 */
package com.norsato.chezhang.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;

import com.norsato.chezhang.R;
import com.norsato.chezhang.company.CompanyService;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.message.ConsultTalk;
import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.chezhang.system.Awoker;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.traffic.Route;
import com.norsato.tern.UniteId;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.MediaEntry;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;

import java.util.Date;

public class AwokeActivity extends FragmentBaseActivity {   // 提醒主界面


    /**
     * Id of the reminder, taken from the "aid" extra.
     */
    private String m_Aid;
    private Awoker m_Aworker;
    private Order m_Order;
    private CommentParams m_Cp;
    private SnsService m_SnsService;
    private PowerManager m_Pm; // 电源管理
    private PowerManager.WakeLock m_Wakelock; // 唤醒锁，电源管理
    private MediaPlayer alarmMusic; // 播放闹钟音频
    Vibrator m_Vbr; // 震动器
    /**
     * Vibrator timing in milliseconds, off and on in turn: wait 300, buzz 100, pause 300, buzz
     * 100, pause 300. play() repeats it from index 1, so after the first 300 ms it loops buzz 100
     * / pause 300 until cancelled.
     */
    long[] pattern = {300, 100, 300, 100, 300};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Aid = Misc.toString(getIntent().getStringExtra("aid"));
        m_Aworker = (Awoker) m_DataSource.getPersister(Awoker.class).get(m_Aid);
        // A reminder that is missing or switched off closes the screen with no sound or dialog.
        if (m_Aworker == null || !m_Aworker.getToggleState()) {
            finish();
        } else {
            m_SnsService = m_DataSource.getService(SnsService.class);
            int key = m_Aworker.getType();
            // The reminder's type id picks the dialog: the comment type goes to showcommentAwoke,
            // and any other value goes to showzuocheAwoke.
            if (Awoker.TYPE_COMMENT.id == key) { // 点评提醒
                showcommentAwoke();
            } else {
                showzuocheAwoke();
            }
        }
    }

    private void showcommentAwoke() {
        // The comment parameters are stored under the reminder's reference id; when none exist, no
        // alarm or dialog is started.
        m_Cp = (CommentParams) m_DataSource.getPersister(CommentParams.class)
                .get(m_Aworker.getRefId());
        if (m_Cp != null) {
            // This path takes the dialog text from the reminder itself, while the ride path reads
            // the "msg" intent extra.
            String msg = m_Aworker.getAwokeInfo();
            play();
            AlertDialog alert = new AlertDialog(this, "坐车助手提示", msg);
            alert.setPostiveText("点评");
            alert.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
                public void onPositiveClick(View view, AlertDialog alertDialog) {
                    // The alarm stops and the reminder is marked triggered before the comment
                    // screen opens.
                    cancelAwoke();
                    Intent intent = new Intent(AwokeActivity.this,
                            RouteCommontActivity.class);
                    intent.putExtra("unite_id", m_Cp.getXqId());
                    // A route id wins over a coach id. Either one is retyped to Route or Coach
                    // while its remote part is kept. If both are empty, the empty value is passed
                    // on unchanged.
                    String objectid = m_Cp.getRoute();
                    if (Misc.isEmpty(objectid)) {
                        objectid = m_Cp.getCoach();
                        if (!Misc.isEmpty(objectid)) {
                            // 转换为班次类型的ID
                            objectid = UniteId
                                    .changeTypeKeepRemote(objectid, Coach.class);
                        }
                    } else {
                        // 转换为线路类型的ID
                        objectid = UniteId.changeTypeKeepRemote(objectid, Route.class);
                    }
                    intent.putExtra("object", objectid);
                    startActivity(intent);
                    finish();
                }
            });
            alert.setNegativeText("取消");
            alert.setOnNegativeClickListener(new AlertDialog.OnNegativeClickListener() {
                public void onNegativeClick(View view, AlertDialog alertDialog) {
                    cancelAwoke();
                    finish();
                }
            });
            alert.show();
        }
    }

    private void showzuocheAwoke() {
        // The order is fetched by the reminder's reference id and may be null, which makes the
        // dialog a single close button.
        m_Order = (Order) m_DataSource.getObject(m_Aworker.getRefId());
        // Starts the background work before the alarm sounds, so it runs alongside the dialog.
        orderCommentAlarm();
        String msg = getIntent().getStringExtra("msg");
        play();
        AlertDialog alert = new AlertDialog(this, "坐车助手提示", msg);
        // True only for an existing order not booked by phone. The positive button then opens
        // OrderActivity, and a separate close button is added. It is final because the anonymous
        // listeners read it.
        final boolean buyOnPhoneFinal = m_Order != null && !m_Order.isBookOnPhone();
        alert.setPostiveText(buyOnPhoneFinal ? "查看" : "关闭");
        alert.setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {
            public void onPositiveClick(View view, AlertDialog alertDialog) {
                cancelAwoke();
                if (buyOnPhoneFinal) {
                    Intent intent = new Intent(AwokeActivity.this, OrderActivity.class);
                    intent.putExtra("object", m_Order.getPersistenceId().getRemoteId());
                    startActivity(intent);
                }
                finish();
            }
        });

        if (buyOnPhoneFinal) {
            alert.setNegativeText("关闭");
            alert.setOnNegativeClickListener(new AlertDialog.OnNegativeClickListener() {
                public void onNegativeClick(View view, AlertDialog alertDialog) {
                    cancelAwoke();
                    finish();
                }
            });
        } else {
            alert.setOnNegativeClickListener(null);
        }

        // The dialog cannot be dismissed by back or by an outside touch, so only a button stops
        // the alarm and marks the reminder as triggered.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Persists that the reminder has fired, stamping and flushing it; a null reminder is skipped.
     */
    private void markTriggered() {
        if (m_Aworker != null) {
            m_Aworker.setTriggered(true);
            m_Aworker.markTimestamp();
            m_Aworker.flush();
        }
    }

    private void cancelAwoke() {
        // m_Vbr is set by play(), which both dialog paths call before any button exists.
        m_Vbr.cancel();
        if (alarmMusic != null) {
            alarmMusic.stop();
        }
        markTriggered();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lock exists only if play() ran, so a screen closed early in onCreate has nothing to
        // release.
        if (m_Wakelock != null) {
            m_Wakelock.release();
        }
    }

    private void orderCommentAlarm() {
        // Runs only for an order with an outbound coach. The work runs on a plain thread, so
        // nothing in it may touch views.
        if (m_Order != null && m_Order.getGoCoach() != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RouteGroup rg = m_SnsService.tryLoadingRouteGroup(m_Order
                            .getGoCoach());
                    if (rg != null) {
                        // Comment parameters are keyed by the order's ordinal; their ordinal then
                        // keys the conversation looked up just below.
                        CommentParams commentParams = m_SnsService
                                .createCommentParams(m_Order.getPersistenceId()
                                        .getOrdinal());
                        commentParams.initState();// 初始状体
                        Order.orderFlush(m_Order);
                        final String cmid = commentParams.getPersistenceId()
                                .getOrdinal();
                        ConsultTalk talk = (ConsultTalk) m_DataSource
                                .getPersister(ConsultTalk.class).get(cmid);
                        String objid = m_Order.getGoCoach().getPersistenceId()
                                .getId();
                        final String name = m_Order.getGoCoach().getCoachName();
                        // The conversation is created and given its command ids (coach, group
                        // remote id, comment params id) only once; later runs reuse it and only
                        // refresh its text, unread state, type and time.
                        if (talk == null) {
                            talk = m_SnsService.createNativeTalk(cmid);
                            talk.setType(ConsultTalk.TYPE_COMMENT.id);
                            talk.setCommand(ConsultTalk.CMD_COMMENT.id);
                            talk.setCommandObjectId(new String[]{objid, rg.
                                    getPersistenceId().
                                    getRemoteId(), commentParams.
                                    getPersistenceId().getId()});
                        }
                        talk.setContent("你购买的订单("
                                + PageHelp.addMainToText(Misc.toString(name).replace("-", "→"))
                                + ")即将发车，点击本条信息即可开始进行坐车点评，领取30贡献值及0.3元代金券！");
                        talk.setReaded(0);
                        // Once the comment has been sent, the conversation becomes a plain native
                        // message instead of a comment prompt.
                        if (commentParams.hasSent()) {
                            talk.setType(ConsultTalk.TYPE_NATIVE.id);
                        } else {
                            talk.setType(ConsultTalk.TYPE_COMMENT.id);
                        }
                        talk.setCreateTime(new Date());
                        talk.markTimestamp();
                        talk.flush();
                        // Tells listeners on "filter_systemmsg" that system messages changed.
                        sendBroadcast(new Intent("filter_systemmsg"));
                    }
                    // These locals shadow the field of the same name. This weather step runs even
                    // when no route group was found.
                    SnsService m_SnsService = m_DataSource
                            .getService(SnsService.class);
                    CompanyService m_CompanyService = m_DataSource
                            .getService(CompanyService.class);
                    ConsultTalk consult = m_SnsService.getDestWeather(
                            AwokeActivity.this, m_Order.getGoCoach());
                    if (consult != null && m_CompanyService != null) {
                        consult.setCarrier(m_CompanyService
                                .loadZuoCheCarrier());
                        consult.markTimestamp();
                        consult.flush();
                        sendBroadcast(new Intent("filter_systemmsg"));
                    }
                }
            }).start();
        }
    }

    //启动系统设置的默认闹钟
    private void play() {
        m_Pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A dim-screen lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when the reminder
        // fires.
        m_Wakelock = m_Pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SimpleTimer");
        m_Wakelock.acquire();

        m_Vbr = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        m_Vbr.vibrate(pattern, 1);
        // A default ring with no data falls back to the bundled beep resource.
        MediaEntry me = PageHelp.getDefaultRing(this);
        try {
            alarmMusic = new MediaPlayer();
            if (me.data == null) {
                AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.beep);
                alarmMusic.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                alarmMusic.setDataSource(me.data);
            }

            // prepare() is the blocking call, so the ring is ready before looping starts.
            alarmMusic.prepare();
            alarmMusic.setScreenOnWhilePlaying(true);
            alarmMusic.setLooping(true);
            alarmMusic.start();
        } catch (Exception ex) {
            // The default ring could not be played, so the bundled beep resource is tried instead.
            try {
                // Reset returns the player to its idle state, so it can take a new data source
                // after the failed attempt.
                alarmMusic.reset();
                AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.beep);
                alarmMusic.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                alarmMusic.prepare();
                alarmMusic.setLooping(true);
                alarmMusic.start();
            } catch (Exception e) {
                // If the beep also fails, the player is released and set to null, so cancelAwoke
                // skips stopping it.
                if (alarmMusic != null) {
                    alarmMusic.release();
                }
                alarmMusic = null;
            }
        }
    }

}
