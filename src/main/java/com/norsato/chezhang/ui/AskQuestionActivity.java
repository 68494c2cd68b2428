/*
 * Shows a screen for writing a question to a route group, with up to three attached images.
 * onCreate reads the group id from the intent and closes the screen if it is empty. The
 * add-picture button opens an option dialog that starts the gallery or the camera.
 * onActivityResult turns each result into a 100×100 thumbnail for m_SL and stores its URI string
 * in m_Uris, so the two stay index-aligned. The submit button checks the content and the login,
 * then runs createAppealTask, which creates the appeal off the UI thread. On success the screen
 * finishes with a result intent that carries the image URIs and the appeal id when images were
 * attached.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.sns.AppealMessage;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.params.AppealParams;
import com.norsato.scaleView.GestureImageView;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ActivityHelper;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.ImagePreviousView;
import com.norsato.ui.myview.ListButtonDialog;

import java.io.File;
import java.util.ArrayList;

public class AskQuestionActivity extends FragmentBaseActivity implements     //提问界面
        View.OnClickListener, ListButtonDialog.OnDialogItemClick, ImagePreviousView.OnRemoveImageListener,
        ImagePreviousView.OnImageClickListener {

    /**
     * Dialog ids handed to showDialog and matched in onCreateDialog: DIALGO_OPATION is the source
     * choice list and DIALGO_SHOWIMG is the full-size preview of one attached image.
     */
    private static final int DIALGO_OPATION = 1;
    private static final int DIALGO_SHOWIMG = 2;
    /**
     * Passed to compressBitmap and then used as both the width and the height of every thumbnail,
     * in pixels.
     */
    private static final int IMAGE_SIZE = 100;
    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera capture.
     */
    private final int REQUEST_PICK = 1;
    private final int REQUEST_CAMERA = 2;
    private RouteGroup m_CurGroup;
    private EditText m_AskContent;
    private ImageButton m_TvPick;
    private Button m_BtnAddpic;
    private ImagePreviousView m_SL;    //底部选中的图片视图
    /**
     * String form of each attached image; entry i belongs to the i-th thumbnail in m_SL, and the
     * list is put into the result intent when the appeal succeeds.
     */
    private ArrayList<String> m_Uris;
    /**
     * File path chosen just before the camera is launched; onActivityResult reads the captured
     * image back from this path.
     */
    private String m_ImageUri;
    /**
     * Index into m_Uris of the image that the preview dialog shows.
     */
    private int curPosition = 0; //当前选择的图片位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.askquestion);

        m_TvPick = (ImageButton) findViewById(R.id.v_headRight);
        // The submit button is also stored in the base class's right-header field.
        m_VtitleRight = m_TvPick;
        m_TvPick.setImageDrawable(getResources().getDrawable(
                R.drawable.style_btn_commit));

        initHeader(R.string.ask_question, true);

        // With no group id the screen finishes at once and no listeners are attached, so the other
        // handlers here cannot fire.
        String groupid = Misc.toString(getIntent().getStringExtra("object"));
        if (Misc.isEmpty(groupid)) {
            finish();
            showAnimationOut();
        } else {
            // The group is looked up once here and later used by createAppealTask to create the
            // appeal.
            m_CurGroup = (RouteGroup) m_DataSource.getPersister(RouteGroup.class).get(
                    groupid);
            m_BtnAddpic = (Button) findViewById(R.id.btn_askquestion_addpic);
            m_AskContent = (EditText) findViewById(R.id.et_ask_content);
            m_SL = (ImagePreviousView) findViewById(R.id.sl_chat);
            m_TvPick.setOnClickListener(this);
            m_BtnAddpic.setOnClickListener(this);
            m_SL.setOnRemoveShakeImageListener(this);
            m_SL.setOnImageClickListener(this);
            // Created only on this branch, with every view listener.
            m_Uris = new ArrayList<String>();
        }
    }


    @Override
    public void onClick(View v) {
        // The header's right button submits; empty content or a missing login stops it before any
        // task runs.
        if (m_TvPick == v) {
            String content = m_AskContent.getEditableText().toString();
            if (Misc.isEmpty(content)) {
                showmsg("内容不能为空");
            } else if (!hasLogin()) {
                showmsg("请先登录线圈客户端");
                goToLogin(REQUEST_LOGIN);
            } else {
                // The question text reaches doInBackground as params[0].
                new createAppealTask().execute(content);
            }
        } else if (m_BtnAddpic == v) {
            // Leaves the shaking state of the preview strip before the source dialog opens.
            if (m_SL.isShaking()) {
                m_SL.stopShake();
            }
            showDialog(DIALGO_OPATION);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Button order must match onDialogItemClick: index 0 is the gallery and index 1 is the
        // camera.
        if (DIALGO_OPATION == id) {
            ListButtonDialog listDialog = new ListButtonDialog(this, id);
            listDialog.setOnDialogItemClickListener(this);
            listDialog.addButton("相册上传");
            listDialog.addButton("拍照上传");
            dialog = listDialog.create_2();
        } else if (DIALGO_SHOWIMG == id) {
            // Built from the current curPosition; onImageClick removes the cached dialog first, so
            // it is rebuilt for every image tapped.
            final Dialog fdialog = new Dialog(this, R.style.theme_list_dialog);

            GestureImageView iv = (GestureImageView) getLayoutInflater()
                    .inflate(R.layout.include_image, null);
            iv.setImageURI(Uri.parse(m_Uris.get(curPosition)));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the image closes the preview.
                    fdialog.dismiss();
                }
            });
            fdialog.setContentView(iv);
            fdialog.setCancelable(true);
            fdialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim); // 设置窗口弹出动画
            dialog = fdialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onDialogItemClick(int dialogId, int position) {
        if (position == 0) {
            try {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_PICK);
            } catch (ActivityNotFoundException e) {
                showmsg("找不到文件浏览器");
            }
        } else if (1 == position) {
            try {
                // The camera writes its full-size output to this file through EXTRA_OUTPUT. The
                // camera branch of onActivityResult therefore reads the file and not the returned
                // intent.
                m_ImageUri = ActivityHelper.getURIFromNow();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File flie = new File(new String(m_ImageUri));
                Uri uri = Uri.fromFile(flie);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, REQUEST_CAMERA);
            } catch (ActivityNotFoundException e) {
                showmsg("找不到相机程序");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The limit is checked before the request or result code. Once three images are attached,
        // every result, including a fresh capture or a cancel, only shows the limit message.
        if (m_Uris != null && m_Uris.size() >= 3) {
            showmsg("最多只能上传3张图片");
        } else {
            if (REQUEST_CAMERA == requestCode && RESULT_OK == resultCode) {
                try {
                    Bitmap bitmap = PageHelp.compressBitmap(new File(m_ImageUri), IMAGE_SIZE);
                    Bitmap smallimg = Bitmap.createScaledBitmap(bitmap,
                            IMAGE_SIZE, IMAGE_SIZE, true);
                    // Uri.parse of a plain path followed by toString gives back the same path
                    // string; this string is what is stored.
                    m_Uris.add(Uri.parse(m_ImageUri).toString());
                    m_SL.addImage(smallimg);
                } catch (Exception e) {
                    BuyApplication._Logger.error(e.toString(), e);
                    showmsg("加载图片失败");
                }
            } else if (REQUEST_PICK == requestCode && RESULT_OK == resultCode) {
                try {
                    // The gallery's content URI, which compressBitmap resolves through this
                    // Context.
                    Uri uri = data.getData();
                    Bitmap bitmap = PageHelp.compressBitmap(this, uri, IMAGE_SIZE);
                    Bitmap smallimg = Bitmap.createScaledBitmap(bitmap,
                            IMAGE_SIZE, IMAGE_SIZE, true);
                    m_Uris.add(uri.toString());
                    m_SL.addImage(smallimg);
                } catch (OutOfMemoryError err) {
                    showmsg("图片太大，内存不足");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While thumbnails are shaking, the first back press only stops the shaking; a second one
        // leaves the screen.
        if (m_SL.isShaking()) {
            m_SL.stopShake();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRemoveShakeImage(int pid, int position) {
        // Removes the same index from m_Uris that the view removed, which keeps the two lists
        // aligned.
        m_Uris.remove(position);
    }

    @Override
    public void onImageClick(int pid, int position) {
        curPosition = position;
        // Removing before showing makes onCreateDialog build the dialog again for the new
        // curPosition, since a shown dialog id is otherwise reused.
        removeDialog(DIALGO_SHOWIMG);
        showDialog(DIALGO_SHOWIMG);
    }

    /**
     * Posts the question on a background thread and, when it succeeds, hands the attached images
     * on through the result intent.
     */
    protected class createAppealTask extends AbstractAsyncTask<String, Boolean> {

        AppealMessage amsg;
        private boolean hasImg;

        public createAppealTask(Activity activity, String msg,
                                boolean showloading, boolean cancelable) {
            super(activity, msg, showloading, cancelable);
        }

        public createAppealTask() {
            this(AskQuestionActivity.this, "发布中", true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            AppealParams ap = new AppealParams();
            ap.setContent(params[0]);
            // A null appeal counts as failure, and doInBackground returns false.
            amsg = m_CurGroup.createAppeal(ap);

            // Records only whether images exist; the images themselves are not sent by this task.
            if (m_Uris != null && m_Uris.size() > 0) {
                hasImg = true;
            }

            return amsg != null ? true : false;
        }

        @Override
        protected void onSuccess() {
            showmsg(hasImg ? "图片后台上传中" : "想更快获得解答吗？赶紧分享给小伙伴，看看他们能不能帮到您~！");
            Intent intent = new Intent(AskQuestionActivity.this,
                    QuestionAnswerActivity.class);
            // With images, the appeal is timestamped, and the URIs ("object") and the appeal id
            // ("object_id") go into the result. Without images the result intent carries no
            // extras.
            if (hasImg) {
                amsg.markTimestamp();
                intent.putStringArrayListExtra("object", m_Uris);
                intent.putExtra("object_id", amsg.getPersistenceId().getId());
            }
            setResults(RESULT_OK, intent);
            finish();
        }
    }
}
