/*
 * Logs a user in with a phone number and a verification code. It can also send the user to another
 * login screen or to an optional password-setup step. Clicks check the input and then start one of
 * two background tasks: one asks the system service to send a code, the other logs in and caches
 * the user's icons. After a login, a token-only user is offered a password-setup dialog. Each
 * successful path, including a RESULT_OK from the other-login screen and any return from the
 * password screen, ends in loginSuccess.
 */
package com.norsato.chezhang.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.norsato.chezhang.R;
import com.norsato.chezhang.background.PushService;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ClearEditText;
import com.norsato.ui.app.PageHelp;
import com.norsato.ui.myview.AlertDialog;

/**
 * 手机验证登录
 */
public class VerifyPhoneLoginActivity extends FragmentBaseActivity implements
        View.OnClickListener {
    /**
     * 其他方式登录
     */
    protected final int REQUEST_OTHER_LOGIN = 1002;
    /**
     * Class name of the screen to return to; when empty, loginSuccess sets a plain RESULT_OK,
     * otherwise it returns an Intent aimed at that class.
     */
    private String m_From;
    protected final int DIALOG_PSW_SET = 1;
    /**
     * Request code for the password-setup screen; onActivityResult completes login for it whatever
     * result code comes back.
     */
    protected final int REQUEST_PSW_SETTING = 1003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_verifyphone);
        initHeader("手机验证登录", true);
        findViewById(R.id.btn_verify).setOnClickListener(this);
        findViewById(R.id.btn_mobile_login).setOnClickListener(this);
        findViewById(R.id.tv_orderway).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btn_verify == id) {

            // 获取验证码
            getVertifyCode();

        } else if (R.id.btn_mobile_login == id) {

            // 登录
            mobileLogin();

        } else if (R.id.tv_orderway == id) {

            // 其他方式登录
            Intent intent = new Intent(this, OtherWayLoginActivity.class);
            // The result comes back in onActivityResult under REQUEST_OTHER_LOGIN, and only
            // RESULT_OK completes login there.
            startActivityForResult(intent, REQUEST_OTHER_LOGIN);
        }
    }

    /**
     * 校验手机号，请求验证码
     */
    private void getVertifyCode() {
        EditText etMobile = (EditText) findViewById(R.id.et_phonenum);
        String mobile = etMobile.getText().toString();
        // An invalid number is rejected here with a message, so no send request is made for it.
        if (!PageHelp.isMobilePhone(mobile)) {
            showmsg("请输入正确的手机号");
        } else {
            new ProcessVertifyCode().execute(mobile);
        }
    }

    /**
     * 校验手机号，验证码是否为空，登录
     */
    private void mobileLogin() {
        ClearEditText etMobile = (ClearEditText) findViewById(R.id.et_phonenum);
        ClearEditText etCode = (ClearEditText) findViewById(R.id.et_verifynum);
        String mobile = etMobile.getText().toString();
        String code = etCode.getText().toString();
        // Checks run in order, phone number first and then code, so only the first bad field
        // shakes and no login task starts until both pass.
        if (!PageHelp.isMobilePhone(mobile)) {
            etMobile.shake("请输入正确的手机号");
        } else if (Misc.isEmpty(code)) {
            etCode.shake("请输入正确的验证码");
        } else {
            new MobileLoginTask().execute(mobile, code);
        }
    }

    /**
     * 请求验证码
     */
    private class ProcessVertifyCode extends AbstractAsyncTask<String, Boolean> {

        public ProcessVertifyCode() {
            super(VerifyPhoneLoginActivity.this, "验证码发送中", !false, !false);
        }

        public ProcessVertifyCode(Activity activity, String msg,
                boolean canBack, boolean cancel) {
            super(activity, msg, canBack, cancel);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] is the phone number given to execute, and the service's boolean becomes
            // the task result.
            return m_SystemService.sendVertifyCode(params[0]);
        }

        @Override
        protected void onSuccess() {
            onEventLog("VERIFY", null);
            showmsg("发送成功");
        }

    }

    /**
     * 手机登录
     */
    private class MobileLoginTask extends AbstractAsyncTask<String, Boolean> {

        public MobileLoginTask() {
            super(VerifyPhoneLoginActivity.this, "登录中", true, !false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // params holds the mobile and then the code, in the order mobileLogin passed them, and
            // the current location is sent along with them.
            boolean isSuccess = m_SystemService.login(params[0], params[1],
                    getLocation());

            if (isSuccess) {
                updateLoginUser();
                if (m_LoginUser.hasIcon()) {
                    // Icons are loaded on the background thread and cached under the user id for
                    // the thumbnail and under "big" plus the id for the full image; for example,
                    // id 42 gives the keys 42 and big42.
                    String key = m_LoginUser.getPersistenceId().getId();
                    putCache(key,
                            m_LoginUser.loadThumbNailIconImage(true));
                    putCache("big" + key, m_LoginUser.loadIconImage(true));
                }
            }
            return isSuccess;
        }

        @Override
        protected void onSuccess() {
            // Reloads m_LoginUser from the service before deciding. A token-only login gets the
            // password prompt, and loginSuccess then waits until the dialog or the password screen
            // finishes.
            m_LoginUser = m_SystemService.getCurrentUser();
            if (m_LoginUser.isOnlyTokenLogin()) {
                showDialog(DIALOG_PSW_SET);
            } else {
                loginSuccess();
            }
        }

    }

    /**
     * 登录成功后，发送相应的消息
     */
    private void loginSuccess() {
        // Starts the push service, sends the two refresh broadcasts, logs the event and then sets
        // the result for the caller.
        startService(new Intent(this, PushService.class));
        sendBroadcast(new Intent("recive_allmsg"));
        sendBroadcast(new Intent("update_recommend"));
        onEventLog("LOGIN_MOBILE", null);
        try {
            if (Misc.isEmpty(m_From)) {
                setResults(Activity.RESULT_OK);
            } else {
                // Class.forName needs m_From to be a fully qualified class name to resolve it.
                Intent data = new Intent(this, Class.forName(m_From));
                setResults(RESULT_OK, data);
            }
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * 其他登录返回,设置密码成功值返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_OTHER_LOGIN) {
            if (RESULT_OK == resultCode) {
                loginSuccess();
            }
        } else if (requestCode == REQUEST_PSW_SETTING) {
            // Login already succeeded before the password prompt, so it is completed whatever the
            // password screen returns.
            loginSuccess();
        }
    }

    /**
     * 返回值处理
     */
    @Override
    public void onBackPressed() {
        // Leaving by Back reports RESULT_CANCELED to the caller.
        setResults(RESULT_CANCELED);
    }

    /**
     * 密码设置
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (DIALOG_PSW_SET == id) {
            AlertDialog alertDialog = new AlertDialog(this, "密码设置",
                    "可设置登录密码，下次直接通过手机号、登录密码验证登录~");
            // Neither Back nor an outside touch closes the dialog, so the user has to choose one
            // of its two buttons.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.setNegativeText("不了~");
            alertDialog.setPostiveText("设置");
            // The fields are read when the dialog is built, after a successful login, so they
            // still hold the number and code just used; the code goes to the password screen as
            // the token.
            ClearEditText etCode = (ClearEditText) findViewById(R.id.et_verifynum);
            ClearEditText etMobile = (ClearEditText) findViewById(R.id.et_phonenum);
            final String token = etCode.getText().toString();
            final String mobile = etMobile.getText().toString();
            alertDialog
                    .setOnPositiveClickListener(new AlertDialog.OnPositiveClickListener() {

                        @Override
                        public void onPositiveClick(View view,
                                AlertDialog dialog) {
                            Intent intent = new Intent(
                                    VerifyPhoneLoginActivity.this,
                                    PasswordSettingActivity.class);
                            intent.putExtra("token", token);
                            intent.putExtra("mobile", mobile);
                            startActivityForResult(intent, REQUEST_PSW_SETTING);
                            // removeDialog throws away the cached dialog, so a later showDialog
                            // builds it again from the fields' current values.
                            removeDialog(DIALOG_PSW_SET);
                        }
                    });
            alertDialog
                    .setOnNegativeClickListener(new AlertDialog.OnNegativeClickListener() {

                        @Override
                        public void onNegativeClick(View view,
                                AlertDialog dialog) {
                            // Declining skips password setup and completes login at once.
                            loginSuccess();
                            removeDialog(DIALOG_PSW_SET);
                        }
                    });
            dialog = alertDialog.create_2();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
}
