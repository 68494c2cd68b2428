/*
 * Takes feedback text and sends it through m_SystemService.feedBack in a background task. onCreate
 * starts login at once when no user is logged in. Cancelling that login closes the screen, and any
 * other result refreshes the logged-in user. The header commit button sends text only when it is
 * at least 5 characters long, and on success a message is shown and the screen closes.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.norsato.chezhang.R;

/**
 * 接受反馈信息
 */
public class FeedbackActivity extends FragmentBaseActivity implements View.OnClickListener {

    /**
     * Request code passed to goToLogin and checked in onActivityResult to recognise the login
     * result.
     */
    private final int REQUEST_LOGIN=1001;
    private EditText m_Content;

    private ImageButton m_TvPick;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        if(!hasLogin()){
            goToLogin(REQUEST_LOGIN);
        }
        m_VtitleRight=m_TvPick=(ImageButton) findViewById(R.id.v_headRight);
        m_TvPick.setImageDrawable(getResources().getDrawable(R.drawable.style_btn_commit));
        initHeader(R.string.feedback,true);
        m_TvPick.setOnClickListener(this);
        m_Content=(EditText)findViewById(R.id.et_content);
    }

    @Override
    public void onClick(View v) {
        if(m_TvPick ==v){
            String content=m_Content.getText().toString();
            // Counts characters, so "好的" (length 2) is rejected with a message and nothing is
            // sent.
            if(content.length()<5){
                showmsg("请输入不少于5个字的反馈信息！");
            }else{
                new ProcessFeedBack(this,null).execute(content);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(REQUEST_LOGIN==requestCode){
            if(resultCode==Activity.RESULT_CANCELED){
                finish();
            }else{
                updateLoginUser();
            }
        }
    }
    /**上传反馈信息
     * */
    protected class ProcessFeedBack extends AbstractAsyncTask<String,Boolean>{
        public ProcessFeedBack(Activity activity, String msg) {
            super(activity, msg, true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
           // params[0] is the text passed to execute in onClick.
           return  m_SystemService.feedBack(params[0]);
        }
        @Override
        protected void onSuccess() {
            showmsg("您的反馈我们已收到~");
            finish();
        }
    }

}
