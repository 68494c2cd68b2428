/*
 * Turns an error code or a server message into a short Toast. Each request is posted to the main
 * looper, so callers on any thread may use it. Code 5 also sends a broadcast limited to this app's
 * package.
 */
package com.norsato.chezhang;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.norsato.chezhang.ui.FragmentBaseActivity;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

/**
 * 向用户提示远程调用的错误（DataSource的调用过滤器在任意线程调用）。
 * 提示在主线程以Toast显示；认证失败（5）另外广播FILTER_VERIFY_ERROR，当前界面收到后转到登录。
 */
public class ErrorHandler {
	/**
	 * 错误号：1 网络不通，2 连接超时，3 服务不可用，4 内部错误，5 认证失败（HTTP 403）
	 */
	static final int[] MESSAGES = {
		0, R.string.error_network, R.string.error_timeout, R.string.error_server,
		R.string.error_internal, R.string.error_verify
	};
	/**
	 * Equals the index of R.string.error_verify in MESSAGES.
	 */
	static final int ERROR_VERIFY = 5;

	final BuyApplication m_App;
	/**
	 * Bound to the main looper rather than the caller's, so worker threads that have no looper can
	 * still post the toast.
	 */
	final Handler m_Handler = new Handler(Looper.getMainLooper());

	ErrorHandler(BuyApplication app) {
		m_App = app;
	}

	/**
	 * 提示错误号对应的信息；未知错误号不提示
	 * @param code
	 */
	public void pushError(final int code) {
		// Index 0 is only a placeholder, so codes of 0 or less and of 6 or more are dropped
		// without a toast.
		if (code <= 0 || code >= MESSAGES.length) {
			return;
		}
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				PageHelp.showMsg(m_App, m_App.getString(MESSAGES[code]), Toast.LENGTH_SHORT);
				if (code == ERROR_VERIFY) {
					Intent intent = new Intent(FragmentBaseActivity.FILTER_VERIFY_ERROR);
					// setPackage limits delivery of the broadcast to receivers in this app.
					intent.setPackage(m_App.getPackageName());
					m_App.sendBroadcast(intent);
				}
			}
		});
	}

	/**
	 * 提示服务返回的错误信息；空信息不提示
	 * @param message
	 */
	public void pushError(final String message) {
		if (Misc.isEmpty(message)) {
			return;
		}
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				PageHelp.showMsg(m_App, message, Toast.LENGTH_SHORT);
			}
		});
	}
}
