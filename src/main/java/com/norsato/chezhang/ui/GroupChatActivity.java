/*
 * Shows one route group's chat, lets the signed-in user send text or a picture from the gallery or
 * camera, and receives new messages through a broadcast. A composed message is first added to
 * m_List as a local record in the prepare state. Binding that row in MsgAdapter is what starts the
 * send, through ProcessGroupChat for text or ProcessGroupChatInImage for pictures, and the row's
 * loading icon tracks it. m_RouteGroup and m_GroupRemotedId come from initPage or, after a push
 * notice, from ProcessLoadGroup, and the send and load code reads them. A user who has not joined
 * is asked to share the group page; the share-result broadcast then runs the join task.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.message.ChatRecord;
import com.norsato.chezhang.sns.params.ChatParams;
import com.norsato.chezhang.ui.background.AsyncImage;
import com.norsato.chezhang.ui.model.AtMsgModel;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.user.UserService;
import com.norsato.chezhang.wxapi.SendToWX;
import com.norsato.scaleView.GestureImageView;
import com.norsato.tern.UniteId;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ActivityHelper;
import com.norsato.ui.app.ChatEditText;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;
import com.norsato.ui.myview.AlertDialog.OnPositiveClickListener;
import com.norsato.ui.myview.ContextMenuView;
import com.norsato.ui.myview.ListButtonDialog;
import com.norsato.ui.myview.MyProgressDialog;
import com.norsato.ui.myview.WindowButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 線圈交流區
 */
public class GroupChatActivity extends FragmentBaseActivity implements View.OnClickListener,
        ListButtonDialog.OnDialogItemClick, AsyncImage.OnAsyncListener, ContextMenuView.OnMenuButtonClickListener {

    /**
     * Request code for the gallery pick; onActivityResult sends the returned uri as a picture.
     */
    private final int REQUEST_PICK = 1;
    /**
     * Request code for the camera; onActivityResult reads the captured file from m_CurUri.
     */
    private final int REQUEST_CAMERA = 2;
    /**
     * Small size passed to PageHelp.compressBitmap; it is also used as both the width and the
     * height of the square thumbnails made with createScaledBitmap.
     */
    private final int IMAGE_SIZE_SMALL = 100;
    /**
     * Large size passed to PageHelp.compressBitmap for the uploaded picture and for the full-size
     * preview of a local picture.
     */
    private final static int IMAGE_SIZE_BIG = 800;
    /**
     * Id of the managed dialog that asks a non-member to join before chatting.
     */
    private final int DIALOG_CHAT = 3;
    private final static String CAMERA_OUTPUT_URI = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/zuoche_tmp.jpg";

    /**
     * Id of the gallery/camera choice list; onDialogItemClick receives it as dialogId.
     */
    private final static int DIALGO_OPATION = 1;
    /**
     * Id of the full-screen image dialog built in onCreateDialog.
     */
    private final static int DIALGO_SHOWIMG = 2;
    /**
     * Broadcast action that reports a finished share; care registers m_ShareResultReciver for it.
     */
    public static final String FILTER_SHARE_RESULT = "filter_share_result";
    public static final Logger _Logger = LoggerFactory.getLogger(GroupChatActivity.class);

    /**
     * Group whose chat is shown; nothing that sends, loads messages or joins can run until
     * initPage or ProcessLoadGroup.onSuccess has set it.
     */
    private RouteGroup m_RouteGroup;
    /**
     * Local id string of the group; the chat receiver parses it to compare its remote part with
     * incoming messages.
     */
    private String m_GroupId;
    /**
     * Parsed remote id; createMsg stamps its ordinal on outgoing records and skips that step while
     * it is still null.
     */
    private UniteId m_GroupRemotedId;
    private SnsService m_SnsService;
    UserService m_UserService;
    private ListView m_LvCdat;
    /**
     * Activity-owned rows; each new ProcessLoadmsg replaces it, sends and incoming messages append
     * to it, and MsgAdapter.setData copies it into the adapter's own list.
     */
    private List<ChatRecordModel> m_List;
    private MsgAdapter m_Adapter;
    private ImageButton m_Send, m_SelectImg;
    private ChatEditText m_EdMsg;
    /**
     * Spinner animation started on a row's loading icon while that row's message is being sent.
     */
    private Animation ani;
    /**
     * Whether m_ShareResultReciver is registered, so care registers it only once and the receiver
     * unregisters it only once.
     */
    private boolean m_HasRegist = false;
    List<AtMsgModel> m_AtModels = new ArrayList<AtMsgModel>(5);
    /**
     * Set only after initPage registers m_Receiver, so onDestroy skips the unregister when login
     * was cancelled before initPage ran.
     */
    private boolean m_HasResgisterReciver;
    /**
     * Reply marker "回复 @" plus the user's display name, built on first use in ProcessLoadChat.
     */
    private String m_AitemeStr;
    /**
     * File path the camera writes to, kept between the launch and onActivityResult.
     */
    private String m_CurUri;
    /**
     * Banner shown when someone replies to the user; its tag holds the time it was last shown.
     */
    private View m_VAiteme;
    private ImageView m_IvAiteme;
    private TextView m_TvAiteme;
    private TextView m_TvGroupName;
    private Animation m_Topin;
    private Animation m_Topout;
    /**
     * Bubble width limit, set in onCreate to the screen width less four times 40 dp; for example
     * 1080 px at density 3 gives 1080 - 480 = 600 px.
     */
    private static int m_MaxWidth;
    /**
     * Membership flag from the "hasCare" extra, default true; while it is false the send button
     * opens the join prompt instead of sending.
     */
    private boolean m_HasCare;
    /**
     * Progress dialog shown during a large-image load; m_Handler or showBigImage dismisses it.
     */
    protected Dialog m_processDiao;

    /**
     * Popup with a single copy button, opened by long-pressing a text bubble.
     */
    private WindowButton m_Wb;

    /**
     * Handles "new_chat_item" broadcasts: a message for the open group is loaded into the list,
     * and any other group gets a status-bar notification.
     */
    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            {
                UniteId uid = UniteId.valueOf(m_GroupId);

                String group = Misc.toString(intent.getStringExtra("unite_id"));
                // A match between the broadcast's "unite_id" and the remote part of the open
                // group's id means the message belongs to this chat.
                if (uid != null && group.equals(uid.getRemoteId())) {
                    // The record id is resolved by ProcessLoadChat from the local store first and
                    // from the server when it is not stored there.
                    String record = intent.getStringExtra("object_id");
                    // 当前线圈的聊天消息
                    new ProcessLoadChat(GroupChatActivity.this, null).execute(record);
                } else {
                    // The push extras carry the notification text and the ids needed to reopen the
                    // chat for that group.
                    String push_resfrence = intent.getStringExtra("push_refrence");
                    String push_subject = intent.getStringExtra("push_subject");
                    String notice_title = intent.getStringExtra("push_notice_title");
                    String notice_content = intent.getStringExtra("push_notice_content");

                    // One fixed id, so each new notification replaces the previous one instead of
                    // stacking.
                    int notifyId = 10001;
                    // 点击通知后要启动的Intent
                    Intent cgIntent = new Intent(GroupChatActivity.this, GroupChatActivity.class);
                    // 通知栏消息
                    cgIntent.putExtra("unite_id", push_subject);
                    // initPage reads these extras; "mark_push_notice" is not set here, so initPage
                    // takes the path that looks "unite_id" up in the data source.
                    cgIntent.putExtra("object", push_resfrence);
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with
                    // request code 10001, so the tap opens the latest group.
                    PendingIntent contentIntent = PendingIntent.getActivity(GroupChatActivity.this, 10001, cgIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationManager m_Nm = (NotificationManager) getApplication().getSystemService(
                            Context.NOTIFICATION_SERVICE);
                    // Built with the legacy Notification constructor and setLatestEventInfo.
                    Notification notif = new Notification(R.drawable.icon, notice_title, System.currentTimeMillis());
                    notif.setLatestEventInfo(GroupChatActivity.this, notice_title, notice_content, contentIntent);
                    m_Nm.cancel(notifyId);
                    // Auto-cancel removes the notification when it is tapped.
                    notif.flags = Notification.FLAG_AUTO_CANCEL;
                    // Android reads the pattern as alternating off/on times in milliseconds,
                    // starting with off, so this gives two 100 ms pulses separated by 300 ms
                    // pauses.
                    notif.vibrate = new long[] { 300, 100, 300, 100, 300 };
                    m_Nm.notify(notifyId, notif);
                }

            }
        }
    };

    /**
     * Runs on the main thread: what 3 is the banner timeout from showmsgtop, and what 1 or 2 is a
     * large-image result from loadBigChatImg with arg1 1 when a bitmap arrived.
     */
    private Handler m_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity is finishing are dropped, so no view or
            // dialog of a closed screen is touched.
            if (!isFinishing() && !isDestroyed()) {
                final int type = msg.what;
                int statue = msg.arg1;
                switch (type) {
                    case 3:
                        // Each showmsgtop call resets the tag, so an earlier timeout does not hide
                        // a banner shown again since then. Example: shown at t=0 and again at
                        // t=2000; the message at 3000 sees 1000 ms and keeps it, and the one at
                        // 5000 hides it.
                        long time = Long.valueOf(Misc.toString(m_VAiteme.getTag()));
                        if (System.currentTimeMillis() - time >= 3000) {
                            hideView(m_VAiteme);
                        }

                        break;
                    case 1:
                    case 2:
                        // A statue of 1 means the background load produced a bitmap.
                        if (1 == statue) {
                            showBigImage(msg.obj);
                        } else {
                            // On failure the hint is shown only while the progress dialog is still
                            // up and the network is available; it says the image may have been
                            // blocked.
                            if (m_processDiao != null && m_processDiao.isShowing()) {
                                m_processDiao.dismiss();
                                if (!hasNoNet()) {
                                    showdialog("该图片可能已被屏蔽");
                                }
                            }
                        }

                        break;
                }
            }

        }
    };

    private final int TYPE_HEADER = 1;
    private final int TYPE_CHAT = 2;
    private final int TYPE_HIDETOPMSG = 3;
    private final int OK = 1;
    private final int FAIL = 0;

    /**
     * Builds the views and services, then either sends the user to log in or loads the group
     * through initPage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_chat);
        // Kept for the drawables that send tasks swap in later.
        m_Res = getResources();
        m_HasResgisterReciver = false;
        m_HasCare = getIntent().getBooleanExtra("hasCare", true);
        initHeader(R.string.groupchat, true);

        // The copy popup's click is handled by onMenuButtonClick.
        m_Wb = new WindowButton(GroupChatActivity.this);
        m_Wb.getMenu().addButton("复制");
        m_Wb.getMenu().setOnMenuButtonClickListener(GroupChatActivity.this);

        m_SnsService = m_DataSource.getService(SnsService.class);
        m_UserService = m_DataSource.getService(UserService.class);
        ani = AnimationUtils.loadAnimation(GroupChatActivity.this, R.anim.loading_animation);

        m_Send = (ImageButton) findViewById(R.id.btn_send);
        m_SelectImg = (ImageButton) findViewById(R.id.btn_seleteimg);

        m_EdMsg = (ChatEditText) findViewById(R.id.ed_msg);
        m_EdMsg.setOnClickListener(this);
        m_LvCdat = (ListView) findViewById(R.id.lv_chat);

        // The footer is added before setAdapter, which older Android versions require for ListView
        // headers and footers.
        View view = getLayoutInflater().inflate(R.layout.list_empty_foot, null);
        m_LvCdat.addFooterView(view, null, false);

        m_LvCdat = (ListView) findViewById(R.id.lv_chat);
        m_Adapter = new MsgAdapter();
        m_LvCdat.setAdapter(m_Adapter);
        m_Send.setOnClickListener(GroupChatActivity.this);
        m_SelectImg.setOnClickListener(GroupChatActivity.this);

        m_VAiteme = findViewById(R.id.v_aiteme);
        m_IvAiteme = (ImageView) findViewById(R.id.iv_aiteme);
        m_TvAiteme = (TextView) findViewById(R.id.tv_aiteme);
        m_TvGroupName = (TextView) findViewById(R.id.tv_groupname);
        m_MaxWidth = getMetrics().widthPixels - PageHelp.dip2px(getMetrics(), 40) * 4;

        // Without a login the page is loaded later, in onActivityResult, once login returns
        // RESULT_OK.
        if (!hasLogin()) {
            goToLogin(REQUEST_LOGIN);
        } else {
            initPage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled login closes the screen; after a successful one the user is refreshed before
        // initPage.
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode != RESULT_OK) {
                finish();
                return;
            }
            updateLoginUser(); // 再次刷新user
            initPage();
        }

        // With EXTRA_OUTPUT the camera writes to the given file and may return no data, so the
        // path saved in m_CurUri is used.
        if (REQUEST_CAMERA == requestCode && RESULT_OK == resultCode) {
            if (!Misc.isEmpty(m_CurUri)) {
                chat(Uri.parse(m_CurUri));
            }
        } else if (REQUEST_PICK == requestCode && RESULT_OK == resultCode) {
            // The gallery returns the chosen picture's uri in data.
            Uri uri = data.getData();
            chat(uri);
        }
    }

    /**
     * Resolves the group from the launch intent, starts loading its messages and registers the
     * chat receiver.
     */
    private void initPage() {
        Intent intent = getIntent();
        boolean fromNotice = intent.getBooleanExtra("mark_push_notice", false);
        // From a push notice, ProcessLoadGroup resolves the group by its id and then loads the
        // name and messages itself.
        if (fromNotice) {
            String gid = intent.getStringExtra("unite_id");
            new ProcessLoadGroup(this, null).execute(gid);
        } else {
            m_GroupId = intent.getStringExtra("unite_id");
            // Otherwise the group must already be in the data source under the given local id; if
            // it is missing, the screen shows a message and closes.
            m_RouteGroup = (RouteGroup) m_DataSource.getObject(m_GroupId);
            if (m_RouteGroup == null) {
                showmsg("线圈信息异常~");
                finish();
                showAnimationOut();
                return;
            }
            // The remote id is parsed so that outgoing records can carry its ordinal.
            m_GroupRemotedId = UniteId.valueOf(m_RouteGroup.getPersistenceId().getRemoteId());
            // The ProcessLoadmsg constructor resets m_List before any record is loaded.
            new ProcessLoadmsg().execute();
        }
        // Registered on both paths; the flag lets onDestroy unregister it.
        registerReceiver(m_Receiver, new IntentFilter("new_chat_item"));
        m_HasResgisterReciver = true;
        findViewById(R.id.btn_at).setVisibility(View.GONE);
        // From a push notice the group is not loaded yet; ProcessLoadGroup shows its name.
        if (!fromNotice) {
            showGroupName();
        }
    }

    /** 顯示線圈名稱 */
    private void showGroupName() {
        m_TvGroupName.setText(m_RouteGroup.getName());

        m_Topin = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
        m_Topout = AnimationUtils.loadAnimation(this, R.anim.slide_up_out);
        // fillAfter keeps the name in its slid-out end state instead of snapping back.
        m_Topout.setFillAfter(true);

        m_TvGroupName.startAnimation(m_Topin);

        // The name stays for 6 s, then slides out.
        m_TvGroupName.postDelayed(new Runnable() {
            @Override
            public void run() {
                m_TvGroupName.clearAnimation();
                m_TvGroupName.startAnimation(m_Topout);

            }
        }, 6000);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Non-members get the join prompt; members send the typed text.
        if (m_Send == v) {
            if (!m_HasCare) {
                showDialog(DIALOG_CHAT);
            } else {
                chat();
            }
        } else if (m_SelectImg == v) {
            // The user picks gallery or camera in onDialogItemClick.
            showDialog(DIALGO_OPATION);
        } else if (id == R.id.tv_cancel) {
            dismissDialog(DIALGO_OPATION);
        } else if (id == DIALGO_OPATION) {
            this.dismissDialog(DIALGO_OPATION);
            try {
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(CAMERA_OUTPUT_URI)));
                startActivityForResult(intent, REQUEST_CAMERA);
            } catch (ActivityNotFoundException e) {
                showmsg("找不到相机程序");
            }
        } else if (id == DIALGO_OPATION) {
            dismissDialog(DIALGO_OPATION);
            try {

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_PICK);
            } catch (ActivityNotFoundException e) {
                showmsg("找不到文件浏览器");
            }
        }
    }

    /**
     * Queues the typed text as a local message; the actual send starts when its row is bound.
     */
    private void chat() {
        String msg = Misc.toString(m_EdMsg.getText());
        // Empty input adds nothing and keeps the field as it is.
        if (!Misc.isEmpty(msg)) {
            // The params carry the text for the network send; their non-empty content is how
            // tryloadNativeMsg tells a text message from a picture.
            ChatParams cp = new ChatParams();
            cp.setContent(msg);
            ChatRecord cm = createMsg(msg);
            cm.setAuthor(m_LoginUser);
            // The model has no uri because text needs no file.
            m_List.add(new ChatRecordModel(cm, cp, null));
            m_Adapter.setData(m_List);
            // Scrolls to the new last row so the sender sees it.
            if (m_List.size() > 0) {
                int i = m_List.size() - 1;
                m_LvCdat.setSelection(i);
            }
            m_EdMsg.setText("");

        }
    }

    /**
     * Queues a picture; the ChatParams are left empty, so tryloadNativeMsg treats the row as an
     * image and reads the file from uri.
     */
    private void chat(Uri uri) {

        ChatRecord cm = createMsg(uri);
        ChatParams cp = new ChatParams();
        m_List.add(new ChatRecordModel(cm, cp, uri));
        m_Adapter.setData(m_List);
        if (m_List.size() > 0) {
            int i = m_List.size() - 1;
            m_LvCdat.setSelection(i);
        }
        m_EdMsg.setText("");
    }

    /**
     * New record from SnsService in the native type and prepare state; these are the exact values
     * that make tryloadNativeMsg start a send.
     */
    private ChatRecord createMsg(String testmsg) {
        ChatRecord cm = m_SnsService.addChatMessage();
        cm.setAuthor(m_LoginUser);
        cm.setContent(testmsg);
        if (m_GroupRemotedId != null) {
            cm.setRouteGroup(m_GroupRemotedId.getOrdinal());
        }
        cm.setCreateTime(new Date());
        cm.setType(ChatRecord.TYPE_NATIVE.id);
        cm.setSendState(ChatRecord.NAVITE_CHAT_PREPARE.id);
        return cm;
    }

    /**
     * Same as the text form, but stores a small preview bitmap and marks the record read.
     */
    private ChatRecord createMsg(Uri uri) {
        ChatRecord cm = m_SnsService.addChatMessage();
        cm.setAuthor(m_LoginUser);
        cm.setCreateTime(new Date());

        File file;

        // A uri string containing "xianquan" is read as a plain file path; others are resolved
        // through ActivityHelper.getImageFile.
        if (uri.toString().contains("xianquan")) {
            file = new File(uri.getPath());
        } else {
            file = ActivityHelper.getImageFile(GroupChatActivity.this, uri);
        }

        Bitmap bm = PageHelp.compressBitmap(file, IMAGE_SIZE_SMALL);
        cm.setImageResource(bm);
        if (m_GroupRemotedId != null) {
            cm.setRouteGroup(m_GroupRemotedId.getOrdinal());
        }
        cm.setType(ChatRecord.TYPE_NATIVE.id);
        cm.setSendState(ChatRecord.NAVITE_CHAT_PREPARE.id);
        cm.setReaded(1);
        cm.setAuthor(m_LoginUser);
        return cm;
    }

    /**
     * showDialog builds each managed dialog once per id through this method.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (DIALGO_OPATION == id) {
            // Button order sets the positions onDialogItemClick checks: 0 for the gallery and 1
            // for the camera.
            ListButtonDialog bd = new ListButtonDialog(GroupChatActivity.this, id);
            bd.setOnDialogItemClickListener(GroupChatActivity.this);
            bd.addButton("相册上传");
            bd.addButton("拍照上传");
            dialog = bd.create_2();
        } else if (DIALGO_SHOWIMG == id) {
            dialog = new Dialog(this, R.style.theme_list_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window win = dialog.getWindow();
            LayoutParams wlp = win.getAttributes();
            wlp.width = LayoutParams.FILL_PARENT;
            wlp.height = LayoutParams.FILL_PARENT;
            win.setAttributes(wlp);
            GestureImageView iv = (GestureImageView) getLayoutInflater().inflate(R.layout.include_image, null);
            iv.setImageDrawable(getResources().getDrawable(R.drawable.bg_boss_main));
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeDialog(DIALGO_SHOWIMG);
                }
            });
            dialog.setContentView(iv);
            dialog.setCancelable(true);

            dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        } else if (id == DIALOG_CHAT) {
            AlertDialog dialog1 = new AlertDialog(this);
            dialog1.setContentText("加入线圈即可和线粉们畅聊~是否加入？");
            dialog1.setPostiveText("立即加入");
            dialog1.setNegativeText("以后再说");
            dialog1.setOnPositiveClickListener(new OnPositiveClickListener() {

                @Override
                public void onPositiveClick(View view, AlertDialog alertDialog) {
                    care(2);
                }
            });
            dialog = dialog1.create_2();

        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onDialogItemClick(int dialogId, int position) {
        if (DIALGO_OPATION == dialogId && position == 0) {

            try {

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_PICK);
            } catch (ActivityNotFoundException e) {
                showmsg("找不到文件浏览器");
            }
        } else if (DIALGO_OPATION == dialogId && 1 == position) {
            try {
                // A new target path is stored before the launch so onActivityResult can find the
                // captured file.
                m_CurUri = ActivityHelper.getURIFromNow();

                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(new String(m_CurUri))));
                startActivityForResult(intent, REQUEST_CAMERA);

            } catch (ActivityNotFoundException e) {
                showmsg("找不到相机程序");
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (m_Receiver != null && m_HasResgisterReciver) {
            unregisterReceiver(m_Receiver);
            m_HasResgisterReciver = false;
        }
        super.onDestroy();
    }

    private void showmsgtop(ChatRecord rm) {
        m_VAiteme.setTag(Long.valueOf(System.currentTimeMillis()));
        User u = rm.getAuthor();
        // The author name and content are HTML-escaped before Html.fromHtml, so markup in user
        // text shows as plain text.
        m_TvAiteme.setText(Html.fromHtml(PageHelp.addMainToText(TextUtils.htmlEncode(Misc.toString(u == null ? null : u.getDisplayName())))
                + "回复你："
                + TextUtils.htmlEncode(rm.getContent().replace("回复", "")
                        .replace("@" + m_LoginUser.getDisplayName() + " ", ""))));

        // A cached avatar is used when present; otherwise a placeholder is shown and AsyncImage
        // fetches the icon, which onloaded caches under the user id.
        if (u == null || Misc.isEmpty(u.getIconId())) {
            m_IvAiteme.setImageResource(R.drawable.unlogin);
        } else {
            Bitmap bmp = getCache(u.getPersistenceId().getId());
            if (bmp != null) {
                m_IvAiteme.setImageBitmap(bmp);
            } else {
                m_IvAiteme.setImageResource(R.drawable.unlogin);
                AsyncImage ai = new AsyncImage(GroupChatActivity.this, u, m_IvAiteme);
                ai.setListener(GroupChatActivity.this);
                ai.execute();
            }
        }

        showView(m_VAiteme);
        // After 3 s the handler's what 3 branch compares the elapsed time with the banner's tag.
        m_VAiteme.postDelayed(new Runnable() {

            @Override
            public void run() {
                m_Handler.sendEmptyMessage(3);
            }
        }, 3000);
    }

    /**
     * Join task: routeAttention in the background; on success later sends go straight through
     * chat().
     */
    private class ProcessCare extends AbstractAsyncTask<Void, Void> {

        public ProcessCare() {
            super(GroupChatActivity.this, "正在入驻", true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return m_RouteGroup.routeAttention();
        }

        @Override
        protected void onSuccess() {
            m_HasCare = true;
            // Reports the share for the group and logs the join event with its remote id.
            m_SnsService.shareDealing(m_RouteGroup.getPersistenceId().getRemoteId());
            onEventLog("XIANQUAN_ATTEND", m_RouteGroup.getPersistenceId().getRemoteId());
        }
    }

    /**
     * Loads the stored messages of the group, adds them row by row, then marks them read.
     */
    private class ProcessLoadmsg extends AsyncTask<Integer, ChatRecord, Boolean> {

        public ProcessLoadmsg() {
            // Creating the task resets the list, so a second load does not duplicate rows.
            m_List = new ArrayList<ChatRecordModel>();
        }

        @Override
        protected void onProgressUpdate(ChatRecord... values) {
            // Runs on the UI thread for each published record and re-syncs the adapter, so rows
            // appear as they load.
            ChatRecord cm = values[0];
            if (cm != null) {
                m_List.add(new ChatRecordModel(cm, null, null));
                m_Adapter.setData(m_List);

            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Messages are looked up by the group's remote id.
            List<ChatRecord> records = m_SnsService.listChatMessage(m_RouteGroup.getPersistenceId().getRemoteId());
            if (records != null) {
                for (ChatRecord record : records) {
                    publishProgress(new ChatRecord[] { record });

                }
            }
            // If any message was unread, "recive_allmsg" is broadcast; "filter_systemmsg" is
            // broadcast either way.
            boolean hasUnread = m_SnsService.setAllChatMessageReaded(m_RouteGroup.getPersistenceId().getRemoteId());
            if (hasUnread) {
                sendBroadcast(new Intent("recive_allmsg"));
            }
            sendBroadcast(new Intent("filter_systemmsg"));
            return true;
        }

    }

    /**
     * Resolves a group from a push id, from the local store first and from the server when it is
     * not stored, then loads the name and messages.
     */
    protected class ProcessLoadGroup extends AbstractAsyncTask<String, Integer> {
        private RouteGroup group;

        public ProcessLoadGroup(Activity activity, String msg) {
            super(activity, msg, false, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Turns the given id into a RouteGroup-typed local id with the same remote part.
            String localId = UniteId.changeTypeKeepRemote(params[0], RouteGroup.class);
            group = (RouteGroup) m_DataSource.getObject(localId);
            if (group == null) {
                group = m_SnsService.loadRouteGroup(params[0]);
            }

            return group != null;

        }

        @Override
        protected void onSuccess() {
            // Sets the same fields as the non-notice path of initPage before showing the name and
            // loading messages.
            m_RouteGroup = group;
            m_GroupId = m_RouteGroup.getPersistenceId().getId();
            m_GroupRemotedId = UniteId.valueOf(m_RouteGroup.getPersistenceId().getRemoteId());
            showGroupName();

            new ProcessLoadmsg().execute();

        }
    }

    /**
     * Fetches a message author missing from a bound row and stores it on the record.
     */
    private class ProcessLoadUser extends AbstractAsyncTask<String, Boolean> {
        private User user;
        private String userid;
        private ChatRecord cr;
        private TextView name;

        public ProcessLoadUser(Activity activity, String userid, ChatRecord cr, TextView name) {
            super(activity);
            this.userid = userid;
            this.cr = cr;
            this.name = name;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (m_UserService == null) {
                return false;
            } else {
                user = m_UserService.loadUserMsg(userid);
                return user != null;
            }
        }

        @Override
        protected void onSuccess() {
            // Fills the name view passed in at bind time, then saves the author on the record.
            name.setText(user.getDisplayName());
            cr.setAuthor(user);
            cr.markTimestamp();
            cr.flush();
        }

    }

    /**
     * Loads one incoming message by id, adds it to the list and shows the reply banner when it
     * answers the user.
     */
    protected class ProcessLoadChat extends AbstractAsyncTask<String, Integer> {

        private ChatRecord remoteMessage;

        public ProcessLoadChat(Activity activity, String msg) {
            super(activity, msg, false, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The local store is checked first; the server is asked only when the record is not
            // stored.
            remoteMessage = (ChatRecord) m_DataSource.getPersister(ChatRecord.class).get(params[0]);
            if (remoteMessage == null) {
                remoteMessage = m_SnsService.loadChatRecord(params[0]);
            }
            return remoteMessage != null;

        }

        @Override
        protected void onSuccess() {
            remoteMessage.markTimestamp();
            remoteMessage.flush();
            // Messages by the user are not added again, since the local send already put them in
            // the list.
            if (!m_LoginUser.isSameUser(remoteMessage.getAuthor())) {
                // 收到其他人的消息
                m_List.add(new ChatRecordModel(remoteMessage, null, null));
                m_Adapter.setData(m_List);
            }

            String c = remoteMessage.getContent();
            // Example: for the name Tom the marker is "回复 @Tom", which is the prefix a long-press
            // on an avatar puts in the input box.
            if (m_AitemeStr == null) {
                m_AitemeStr = "回复 @" + m_LoginUser.getDisplayName();
            }

            // 传过来的消息包含@自己
            if (!Misc.isEmpty(c) && c.contains(m_AitemeStr)) {
                showmsgtop(remoteMessage);

            }
        }
    }

    /**
     * Sends one text message and switches its row's loading icon to done or failed.
     */
    protected class ProcessGroupChat extends AbstractAsyncTask<Void, Integer> {

        private ChatRecord localMessage;
        private ChatParams chatParams;
        private View loading;

        public ProcessGroupChat(Activity activity, String msg) {
            super(activity, msg, false, false);
        }

        public ProcessGroupChat(ChatRecord ctm, ChatParams cParams, View loading) {
            this(GroupChatActivity.this, null);
            this.localMessage = ctm;
            this.chatParams = cParams;
            this.loading = loading;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The state is set to sending and saved before the network call; tryloadNativeMsg
            // starts work only for prepare, so a rebind during the send does not start a second
            // one.
            localMessage.setSendState(ChatRecord.NAVITE_CHAT_SENDING.id);
            localMessage.flush();
            return m_RouteGroup.groupChatInText(chatParams);
        }

        @Override
        protected void onSuccess() {
            // The create time is reset to the moment of sending.
            localMessage.setCreateTime(new Date());
            localMessage.setSendState(ChatRecord.NATIVE_CHAT_SUCCESS.id);
            localMessage.flush();
            loading.clearAnimation();
            loading.setVisibility(View.GONE);

        }

        @Override
        protected void onFailure() {
            localMessage.setSendState(ChatRecord.NAVITE_CHAT_FAILE.id);
            localMessage.flush();
            loading.clearAnimation();
            if (loading instanceof ImageView) {
                ImageView img = (ImageView) loading;
                img.setImageDrawable(m_Res.getDrawable(R.drawable.send_fasle));
            }
        }
    }

    /**
     * Uploads one picture on a plain thread and reports the result to a handler owned by this
     * object.
     */
    protected class ProcessGroupChatInImage {
        private ChatRecord localMessage;
        private ChatParams chatParams;
        private View loading;
        private ImageView imgView;
        private String imageId;
        private Uri uri;

        public ProcessGroupChatInImage(ChatRecord ctm, ChatParams cParams, View loading, ImageView img, Uri uri) {
            this.localMessage = ctm;
            this.chatParams = cParams;
            this.loading = loading;
            this.imgView = img;
            this.uri = uri;
            // The "loading" tag blocks the click handlers that check for it while the upload runs.
            imgView.setTag("loading");
        }

        private void execute() {
            // Offline, nothing starts and the record stays in the prepare state.
            if (hasNoNet()) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    localMessage.setSendState(ChatRecord.NAVITE_CHAT_SENDING.id);
                    localMessage.flush();
                    File file;
                    if (uri.toString().contains("xianquan")) {
                        file = new File(uri.getPath());
                    } else {
                        file = ActivityHelper.getImageFile(GroupChatActivity.this, uri);
                    }
                    // The picture is compressed at the large size; its bytes become the upload
                    // payload.
                    Bitmap bm = PageHelp.compressBitmap(file, IMAGE_SIZE_BIG);

                    if (bm != null) {
                        byte[] datas = PageHelp.bitmap2Bytes(bm);

                        chatParams.setImage(datas);
                    }

                    // An empty returned id counts as failure.
                    imageId = m_RouteGroup.groupChatInImage(chatParams);
                    // Cached under "big" plus the id, so loadBigChatImg can show it without
                    // downloading.
                    putCache("big" + imageId, bm);

                    boolean issucss = !Misc.isEmpty(imageId);
                    if (issucss) {
                        localMessage.setCreateTime(new Date());
                        localMessage.setImage(imageId);
                        localMessage.setSendState(ChatRecord.NATIVE_CHAT_SUCCESS.id);
                        try {
                            // The upload bytes and a square thumbnail are saved under the image id
                            // and "thumbnail" plus the id; the thumbnail is also cached under the
                            // bare id that setContent looks up.
                            m_DataSource.getImageFactory().saveWithByte(imageId, chatParams.getImage());
                            Bitmap small = Bitmap.createScaledBitmap(PageHelp.compressBitmap(file, IMAGE_SIZE_SMALL),
                                    IMAGE_SIZE_SMALL, IMAGE_SIZE_SMALL, true);
                            m_DataSource.getImageFactory().saveWithByte("thumbnail" + imageId, PageHelp.bitmap2Bytes(small));
                            putCache(imageId, small);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        localMessage.flush();
                    }
                    // Results go through the handler because views may only be changed on the main
                    // thread.
                    Message msg = m_handler.obtainMessage();
                    msg.what = 2;
                    msg.arg1 = issucss ? 1 : 0;
                    m_handler.sendMessage(msg);
                }
            }).start();
        }

        /**
         * Created with the object, and so bound to the looper of the thread that creates it.
         */
        private Handler m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final int type = msg.what;
                switch (type) {
                    case 2:
                        // Success clears the tag and hides the spinner; failure saves the record
                        // as failed.
                        if (msg.arg1 == 1) {
                            imgView.setTag(null);
                            loading.clearAnimation();
                            hideView(loading);
                        } else {
                            localMessage.setSendState(ChatRecord.NAVITE_CHAT_FAILE.id);
                            localMessage.flush();
                        }
                        break;
                }
            }
        };

    }

    /**
     * Row adapter over a private copy of m_List; each row shows either the user's half or the
     * other member's half.
     */
    private class MsgAdapter extends BaseAdapter {

        private List<ChatRecordModel> list;
        private LayoutInflater inflater;
        DisplayMetrics mc;
        private int maxwidth;

        public MsgAdapter() {
            list = new ArrayList<ChatRecordModel>();
            inflater = getLayoutInflater();
            mc = getMetrics();
            // Screen width less 100 dp; Holder sets m_MaxWidth after this value, so the later one
            // is what the bubbles keep.
            maxwidth = (mc.widthPixels - PageHelp.dip2px(mc, 100));

        }

        /**
         * A null list is ignored; otherwise the copy is replaced, the list is redrawn and scrolled
         * to the last row of m_List.
         */
        public synchronized void setData(List<ChatRecordModel> list) {
            if (list != null) {
                this.list.clear();
                this.list.addAll(list);
                notifyDataSetChanged();
                if (m_List.size() > 0) {
                    int i = m_List.size() - 1;
                    m_LvCdat.setSelectionFromTop(i, 0);
                }
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public ChatRecordModel getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            // Each time a row is bound, its record is marked read and saved.
            ChatRecordModel cm = list.get(position);
            cm.record.beReaded();
            cm.record.flush();
            Holder hd;
            // Row views are reused; the Holder stored in the tag keeps their child views.
            if (cv == null) {
                cv = inflater.inflate(R.layout.group_chat_item, null);
                hd = new Holder(cv);
                cv.setTag(hd);
            } else {

                hd = (Holder) cv.getTag();
            }
            hd.init(position);
            return cv;
        }

        private class Holder {
            View cv, myview, yourview;
            ImageView myheader, yourheader, myloading, myimg, yourimg;
            TextView mymsg, mydate, myname;
            TextView yourmsg, yourname, yourdate;
            boolean isme;
            User u;

            public Holder(View view) {
                cv = view;
                myview = cv.findViewById(R.id.v_my);
                myheader = (ImageView) cv.findViewById(R.id.iv_myheader);
                mymsg = (TextView) cv.findViewById(R.id.tv_mymsg);
                mymsg.setMaxWidth(maxwidth);
                mydate = (TextView) cv.findViewById(R.id.tv_my_date);
                myname = (TextView) cv.findViewById(R.id.tv_my_name);

                myimg = (ImageView) cv.findViewById(R.id.iv_myimg);
                myloading = (ImageView) cv.findViewById(R.id.iv_loading);

                yourview = cv.findViewById(R.id.v_their);
                yourheader = (ImageView) cv.findViewById(R.id.iv_theirheader);
                yourmsg = (TextView) cv.findViewById(R.id.tv_theirmsg);
                yourmsg.setMaxWidth(maxwidth);
                yourname = (TextView) cv.findViewById(R.id.tv_their_name);
                yourdate = (TextView) cv.findViewById(R.id.tv_their_date);
                yourimg = (ImageView) cv.findViewById(R.id.iv_theirimg);

                yourmsg.setMaxWidth(m_MaxWidth);
                mymsg.setMaxWidth(m_MaxWidth);
            }

            /**
             * Returns true when the record is a local message still waiting to be sent or being
             * sent, and for such rows binds the content and starts the send.
             */
            private boolean tryloadNativeMsg(ChatRecordModel cm, ImageView iv) {
                // The spinner is reset first, so a reused row does not keep a previous row's
                // spinner.
                myloading.clearAnimation();
                hideView(myloading);
                boolean needload = cm.record.isType(ChatRecord.TYPE_NATIVE)
                        && (cm.record.isState(ChatRecord.NAVITE_CHAT_PREPARE) || cm.record
                                .isState(ChatRecord.NAVITE_CHAT_SENDING));
                if (needload) {
                    final Uri uri = cm.uri;

                    // Tapping a local picture previews it from the source file at the large size.
                    iv.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            File file;

                            if (uri.toString().contains("xianquan")) {
                                file = new File(uri.getPath());
                            } else {
                                file = ActivityHelper.getImageFile(GroupChatActivity.this, uri);
                            }
                            Bitmap bm = PageHelp.compressBitmap(file, IMAGE_SIZE_BIG);
                            showBigImage(bm);

                        }
                    });

                    showView(myloading);
                    // Non-empty params content means text; empty means a picture to upload.
                    if (!Misc.isEmpty(cm.params.getContent())) {
                        // A row already sending only shows its state; only the prepare state
                        // starts a task.
                        if (!cm.record.isState(ChatRecord.NAVITE_CHAT_SENDING)) {
                            mymsg.setText(Misc.toString(cm.params.getContent()));
                            hideView(myimg);
                            showView(mymsg);
                            myloading.startAnimation(ani);
                            new ProcessGroupChat(cm.record, cm.params, myloading).execute();
                        }
                    } else {
                        try {
                            hideView(mymsg);
                            showView(myimg);

                            File file;

                            if (uri.toString().contains("xianquan")) {
                                file = new File(uri.getPath());
                            } else {
                                file = ActivityHelper.getImageFile(GroupChatActivity.this, cm.uri);
                            }

                            // Thumbnail scaled to a square of IMAGE_SIZE_SMALL on each side.
                            Bitmap smallimg = Bitmap.createScaledBitmap(PageHelp.compressBitmap(file, IMAGE_SIZE_SMALL),
                                    IMAGE_SIZE_SMALL, IMAGE_SIZE_SMALL, true);

                            myimg.setImageBitmap(smallimg);

                            if (!cm.record.isState(ChatRecord.NAVITE_CHAT_SENDING)) {
                                myloading.startAnimation(ani);
                                new ProcessGroupChatInImage(cm.record, cm.params, myloading, myimg, cm.uri).execute();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showmsg("图片丢失了");
                        }
                    }
                } else {
                    hideView(myloading);
                }

                return needload;
            }

            /**
             * Sets the avatar from the cache or through AsyncImage; with no author there is a
             * placeholder and no long-press reply.
             */
            private void setHeader(ImageView header) {
                if (u == null || Misc.isEmpty(u.getIconId())) {
                    header.setImageResource(R.drawable.unlogin);
                    if (u != null) {
                        header.setOnLongClickListener(m_HeaderLongclickListener);
                        header.setOnClickListener(m_HeaderListener);
                    } else {
                        header.setOnLongClickListener(null);

                    }
                } else {
                    Bitmap bmp = getCache(u.getPersistenceId().getId());
                    if (bmp != null) {
                        header.setImageBitmap(bmp);
                    } else {
                        header.setImageResource(R.drawable.unlogin);
                        AsyncImage ai = new AsyncImage(GroupChatActivity.this, u, header);
                        ai.setListener(GroupChatActivity.this);
                        ai.execute();
                    }
                    header.setOnClickListener(m_HeaderListener);
                    header.setOnLongClickListener(m_HeaderLongclickListener);
                }
            }

            /**
             * Only for rows that are not pending sends: a message with an image key shows its
             * thumbnail, and otherwise its text is shown.
             */
            private void setContent(ImageView img, TextView msg, ChatRecordModel cm, boolean needload, int position) {
                img.setTag(null);

                if (!needload) {
                    final String key = cm.record.getImage();
                    boolean hasimg = key != null;

                    if (hasimg) {

                        img.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // A tap during a load is ignored because of the "loading" tag.
                                if (!Misc.toString(v.getTag()).equals("loading")) {
                                    loadBigChatImg(key, (ImageView) v, 2);
                                }

                            }
                        });
                        // The thumbnail comes from the cache by image id; otherwise AsyncImage
                        // fetches it and onloaded caches it.
                        Bitmap bmp = getCache(key);
                        if (bmp != null) {
                            img.setImageBitmap(bmp);
                        } else {
                            img.setImageResource(R.drawable.bg_btn_chat_selectimg);
                            AsyncImage ai = new AsyncImage(GroupChatActivity.this, key, img);
                            ai.setListener(GroupChatActivity.this);
                            ai.execute();
                        }

                    } else if (!needload) {
                        msg.setText(Misc.toString(cm.record.getContent()));
                        // The position stored under longclickargs goes with the view into the
                        // long-press copy popup.
                        msg.setTag(R.id.longclickargs, position);
                        msg.setOnLongClickListener(m_HeaderLongclickListener);
                    }

                    img.setVisibility(hasimg ? View.VISIBLE : View.GONE);
                    msg.setVisibility(hasimg ? View.GONE : View.VISIBLE);
                }
            }

            /**
             * Binds one row: pending-send handling, then author, side, date, avatar and content.
             */
            public void init(int position) {
                ChatRecordModel cm = list.get(position);
                cm.record.beReaded();
                cm.record.flush();
                // Runs before the author is read, so its spinner reset applies to every row.
                boolean needload = tryloadNativeMsg(cm, myimg);
                u = cm.record.getAuthor();
                // The author decides which half of the row is visible and which views receive the
                // data.
                isme = m_LoginUser.isSameUser(u);
                myview.setVisibility(isme ? View.VISIBLE : View.GONE);
                yourview.setVisibility(isme ? View.GONE : View.VISIBLE);
                ImageView header = isme ? myheader : yourheader, img = isme ? myimg : yourimg;
                TextView msg = isme ? mymsg : yourmsg, name = isme ? myname : yourname, date = isme ? mydate
                        : yourdate;

                date.setText(PageHelp.getTimestr(cm.record.getCreateTime()));
                name.setText(u == null ? "" : Misc.toString(u.getDisplayName()));
                // A record without an author gets it loaded in the background by the sender id.
                if (u == null && cm.record != null) {
                    new ProcessLoadUser(GroupChatActivity.this, cm.record.getFrom(), cm.record, name).execute();
                }
                setHeader(header);
                setContent(img, msg, cm, needload, position);

                // A failed send shows the failure icon whenever the row is bound.
                if (cm.record.isState(ChatRecord.NAVITE_CHAT_FAILE)) {
                    myloading.setImageDrawable(m_Res.getDrawable(R.drawable.send_fasle));
                    myloading.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Reads u and isme at click time, that is, from the row this holder last bound.
             */
            private OnClickListener m_HeaderListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String tag = Misc.toString(v.getTag());
                    if (!hasNoNet() && !tag.equals("loading") && u != null) {
                        String authorid = u.getPersistenceId().getId();

                        // Tapping one's own avatar opens its large version; tapping another
                        // member's avatar opens their profile.
                        if (isme && u.getIconId() != null) {
                            loadBigChatImg(authorid, (ImageView) v, 1);

                        } else if (!isme) {
                            Intent intent = new Intent(GroupChatActivity.this, UserInfoActivity.class);
                            intent.putExtra("object", authorid);

                            startActivity(intent);
                        }
                    }
                }
            };

            /**
             * A long-press on another member's avatar starts a reply, and a long-press on a text
             * bubble opens the copy popup.
             */
            private OnLongClickListener m_HeaderLongclickListener = new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    if (v instanceof ImageView) {
                        String tag = Misc.toString(v.getTag());
                        if (!isme && !tag.equals("loading") && u != null) {
                            // This "回复 @name " prefix is what the recipient's ProcessLoadChat
                            // matches to show the reply banner.
                            m_EdMsg.setText("回复 @" + u.getDisplayName() + " ");
                            ActivityHelper.moveToEnd(m_EdMsg);
                        }
                    } else if (v instanceof TextView) {

                        if (v instanceof TextView) {
                            // The pressed view is stored on the menu so onMenuButtonClick knows
                            // which text to copy.
                            m_Wb.getMenu().setTag(R.id.longclickview, v);
                            m_Wb.show(v);

                        }
                    }

                    return true;
                }
            };
        }
    }

    /**
     * Shows a large image from the cache or loads it on a thread; type 1 is a user icon by user
     * id, and type 2 is a chat image by image id.
     */
    private void loadBigChatImg(String id, ImageView iv, int tpage) {
        final int type = tpage;

        // Large images are cached under "big" plus the id, the same key the image upload uses.
        Bitmap bmp = getCache("big" + id);
        if (bmp != null) {
            showBigImage(bmp);
        } else {
            if (hasNoNet()) {
                showmsg("网络不给力");
                return;
            }
            // The tag blocks repeat taps while the load runs.
            iv.setTag("loading");
            m_processDiao = MyProgressDialog.create(GroupChatActivity.this, "大图加载中", true, true);
            m_processDiao.setOwnerActivity(GroupChatActivity.this);
            m_processDiao.show();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Message msg = m_Handler.obtainMessage();
                    Bitmap bm = null;
                    // what carries the type and arg1 whether a bitmap arrived; m_Handler shows the
                    // image or the failure hint.
                    msg.what = type;
                    switch (type) {
                        case 1:
                            User u = (User) m_DataSource.getPersister(User.class).get(id);
                            if (u != null) {
                                bm = u.loadIconImage(true);
                            }
                            break;
                        case 2:
                            bm = m_SystemService.loadImage(id, id, hasNoNet());
                            break;
                    }
                    iv.setTag(null);
                    msg.arg1 = bm == null ? 0 : 1;
                    msg.obj = bm;
                    putCache("big" + id, bm);
                    m_Handler.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * Shows a bitmap full screen with zoom; any other object is ignored.
     */
    private void showBigImage(Object obj) {
        if (obj != null && obj instanceof Bitmap) {
            Bitmap bm = (Bitmap) obj;
            final Dialog dialog = new Dialog(this, R.style.theme_imagediao);

            GestureImageView iv = (GestureImageView) getLayoutInflater().inflate(R.layout.include_image, null);
            iv.setImageBitmap(bm);
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            // Cancelling by a tap or the back key closes the dialog and leaves full screen.
            dialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    cancelFullScreen();
                }
            });
            dialog.setContentView(iv);
            dialog.setCancelable(true);

            dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
            this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            // The large-image progress dialog is closed before the image appears.
            if (m_processDiao != null && m_processDiao.isShowing()) {
                m_processDiao.dismiss();
            }
            dialog.show();
            setFullScreen();

        }
    }

    @Override
    public Bitmap asyncImage(Object... obj) {
        ((ImageView) obj[1]).setTag("loading");
        Bitmap bitmap = null;
        // Offline, the loaders are told to use their cache.
        boolean userCache = hasNoNet();
        if (obj[0] instanceof User) {
            bitmap = ((User) obj[0]).loadThumbNailIconImage(userCache);
        } else if (obj[0] instanceof String) {
            String imgId = (String) obj[0];
            bitmap = m_SystemService.loadThumbNailImage(imgId, imgId, userCache);
        }
        return bitmap;
    }

    @Override
    public void onloaded(Bitmap bitmap, Object... obj) {
        ImageView iv = (ImageView) obj[1];
        iv.setTag(null);
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
            String key = null;
            if (obj[0] instanceof User) {
                key = ((User) obj[0]).getPersistenceId().getId();
            } else if (obj[0] instanceof String) {
                key = Misc.toString(obj[0]);
            }
            if (!Misc.isEmpty(key)) {
                putCache(key, bitmap);
            }
        }
    }

    /**
     * One chat row: params are set only for locally composed messages, and uri only for local
     * pictures.
     */
    public class ChatRecordModel {
        public ChatRecordModel(ChatRecord remoteMessage, ChatParams params, Uri uri) {
            this.record = remoteMessage;
            this.params = params;
            this.uri = uri;
        }

        public ChatRecord record;
        public ChatParams params;

        public Uri uri;
    }

    @Override
    public void onMenuButtonClick(View v, int position) {
        TextView eventView = (TextView) m_Wb.getMenu().getTag(R.id.longclickview);

        String copytext = Misc.toString(eventView.getText());
        m_Wb.getMenu().copyToClipboard(copytext);
    }

    /**
     * Registers the share-result receiver once, then shares the group page if the share client is
     * available.
     */
    private void care(int type) {
        if (!m_HasRegist) {
            m_HasRegist = true;
            registerReceiver(m_ShareResultReciver, new IntentFilter(FILTER_SHARE_RESULT));
        }

        BuyApplication by = getBuyApplication();
        SendToWX wx = by.getSendToWX();

        if (!wx.checkWX()) {
            showmsg("未安装微信，或微信版本不支持分享到朋友圈");
        } else {
            // The share carries the group's remote id and the current time in the page link.
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.icon_xq);
            wx.sendWebPage(bm,
                    "http://sns-share.example/sns/wxshare/focus.jspx?id=" + m_RouteGroup.getPersistenceId().getRemoteId()
                            + "&date=" + PageHelp.formatLongTime(new Date()), "做线粉，享优惠，低价购买长途车票",
                    "我刚成为了" + m_RouteGroup.getName() + "的线粉，可以以超低价购买这条线路的长途车票哦！大家快来下载线圈客户端，加入线圈做线粉，购票更省钱，每笔订单至少返现1元！",
                    true);
        }
    }

    /**
     * Any broadcast on FILTER_SHARE_RESULT starts the join task, then this receiver unregisters
     * itself so that the next care call registers it again.
     */
    BroadcastReceiver m_ShareResultReciver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            new ProcessCare().execute();

            if (m_HasRegist && m_ShareResultReciver != null) {
                unregisterReceiver(m_ShareResultReciver);
                m_HasRegist = false;
            }
        }
    };

}
