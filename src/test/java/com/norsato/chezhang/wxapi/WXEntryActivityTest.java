/*
 * Tests the WeChat callback screens by calling onResp directly with responses built in the test,
 * since nothing sends real ones. Each screen finishes right after setup because its launching
 * intent is not one the SDK's handleIntent accepts. Results are observed as toasts and as
 * broadcasts addressed to the app's package, counted by action.
 */
package com.norsato.chezhang.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.server.StartApp;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 微信的回调页：微信（的SDK）把分享、登录授权和支付的结果交给onResp，页面广播给等着它的界面
 * （分享结果、授权码、支付结果），提示取消和失败，然后关闭。微信的替身不发回结果：handleIntent
 * 不认的intent（不是微信发来的）页面直接关闭。
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
	Application m_App;

	@Before
	public void setUp() throws Exception {
		StartApp.prepareHost();
		m_App = RuntimeEnvironment.getApplication();
	}

	/**
	 * 分享成功广播filter_share_result，登录授权成功广播wx_login_empower和授权码，取消只提示。
	 */
	@Test
	public void shareAndLoginResults() {
		// Built with no WeChat extras, the entry screen finishes at once, but onResp can still be
		// called on the instance.
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		assertTrue(entry.isFinishing());

		// A response of type 2 with ERR_OK shows the success toast and sends one
		// filter_share_result broadcast.
		entry.onResp(resp(2, BaseResp.ErrCode.ERR_OK));
		assertEquals("成功", toast());
		assertEquals(1, broadcasts("filter_share_result").size());

		// An authorization response with state wx_login forwards its code in a wx_login_empower
		// broadcast.
		SendAuth.Resp auth = new SendAuth.Resp();
		auth.state = "wx_login";
		auth.code = "0a1B2c";
		entry.onResp(auth);
		assertEquals("0a1B2c", broadcasts("wx_login_empower").get(0).getStringExtra("code"));

		// A cancelled response of the same type only shows a toast, so the share broadcast count
		// stays at 1.
		entry.onResp(resp(2, BaseResp.ErrCode.ERR_USER_CANCEL));
		assertEquals("已取消", toast());
		assertEquals(1, broadcasts("filter_share_result").size());
	}

	/**
	 * 支付成功广播wx_pay_result，取消和被拒提示原因。
	 */
	@Test
	public void payResults() {
		WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
		assertTrue(pay.isFinishing());
		// Only errCode 0 broadcasts wx_pay_result; the toasts show that -2 is reported as a user
		// cancel and -4 as a denied authentication, and the count stays at 1.
		pay.onResp(resp(5, 0));
		assertEquals(1, broadcasts("wx_pay_result").size());
		pay.onResp(resp(5, -2));
		assertEquals("用户取消操作", toast());
		pay.onResp(resp(5, -4));
		assertEquals("支付失败，认证被否决", toast());
		assertEquals(1, broadcasts("wx_pay_result").size());
	}

	/** 微信SDK交来的响应 */
	static BaseResp resp(final int type, int errCode) {
		// An anonymous subclass fixes the value getType returns, and errCode is set directly as a
		// field.
		BaseResp r = new BaseResp() {
			@Override
			public int getType() {
				return type;
			}
		};
		r.errCode = errCode;
		return r;
	}

	List<Intent> broadcasts(String action) {
		List<Intent> ls = new ArrayList<Intent>();
		for (Intent i : shadowOf(m_App).getBroadcastIntents()) {
			// Matching the package as well as the action keeps only broadcasts addressed to this
			// app.
			if (action.equals(i.getAction()) && m_App.getPackageName().equals(i.getPackage())) {
				ls.add(i);
			}
		}
		return ls;
	}

	static String toast() {
		// Reads the text from the message view inside the latest toast.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}
}
