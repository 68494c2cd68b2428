/*
 * Tests the account screens against a fresh test server, starting logged out as the system user.
 * Each test drives a screen by typing into fields and clicking, waits for a toast or for the
 * screen to finish, and then checks the current user and the server's users and smscodes tables.
 * code and user read those tables under the store's lock. MOBILE, toastText and the open and type
 * helpers are shared with other test classes in this package.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.R;
import com.norsato.chezhang.background.PushService;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.user.UserService;
import com.norsato.server.Server;
import com.norsato.server.StartApp;
import com.norsato.server.Store;
import com.norsato.tern.util.Misc;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 账户：密码登录、短信验证码登录、微信登录、设置和重置密码、退出时设置密码，对着服务端替身
 * （种子seed-user.json：13912340001有密码pass1234，13912340002只用验证码登录过）。
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * The seed user with a password; other tests log in with it.
	 */
	static final String MOBILE = "13912340001";
	/**
	 * The seed user that has only ever logged in by verification code.
	 */
	static final String TOKEN_MOBILE = "13912340002";

	Server m_Server;
	Store m_Store;
	SystemService m_SystemService;

	@Before
	public void setUp() throws Exception {
		m_Server = Server.start();
		m_Store = m_Server.getStore();
		StartApp.prepareHost();
		BuyApplication app = (BuyApplication) RuntimeEnvironment.getApplication();
		m_SystemService = app.getDataSource().getService(SystemService.class);
		// 未登录：如欢迎页，以系统用户开始
		m_SystemService.initUser(app.getDataSource().getService(UserService.class).getSystemUser());
	}

	@After
	public void tearDown() {
		m_Server.close();
	}

	/**
	 * 密码登录：空的手机号和错误的密码都不登录；对的密码登录为服务端存的用户，启动推送服务。
	 */
	@Test
	public void passwordLogin() throws Exception {
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.btn_login).performClick();
		// An empty number is rejected before any call; waitFor polls because the toast may come
		// after the click returns.
		Screens.waitFor(() -> "请输入手机号码".equals(toastText()));

		type(login, R.id.et_loginname, MOBILE);
		type(login, R.id.et_password, "pass4321");
		login.findViewById(R.id.btn_login).performClick();
		Screens.waitFor(() -> "认证失败，请重新登录".equals(toastText()));
		// A failed login leaves the system user current.
		assertTrue(m_SystemService.getCurrentUser().isSystemUser());
		// 后面的调用仍以未登录的系统用户签名
		assertTrue(m_SystemService.sendVertifyCode(MOBILE));

		type(login, R.id.et_password, "pass1234");
		login.findViewById(R.id.btn_login).performClick();
		// A successful login finishes the screen with RESULT_OK.
		Screens.waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		User user = m_SystemService.getCurrentUser();
		assertEquals("老陈", user.getNickName());
		assertEquals(MOBILE, user.getAccount());
		// A successful login also starts PushService.
		assertEquals(PushService.class.getName(), shadowOf(login.getApplication()).getNextStartedService().getComponent()
				.getClassName());
	}

	/**
	 * 微信登录：微信没有安装时只提示。
	 */
	@Test
	public void weChatLoginNeedsWeChat() throws Exception {
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.btn_wxlogin).performClick();
		// WeChat is not installed in the Robolectric environment, so the click only toasts and the
		// screen stays open.
		assertEquals("亲，你还没安装微信哦~", toastText());
		assertFalse(login.isFinishing());
	}

	/**
	 * 验证码登录：服务端记下发出的验证码；错的验证码不登录；新手机号登录为只有验证码的用户，
	 * 之后的调用以它的验证码账户签名。
	 */
	@Test
	public void smsCodeLogin() throws Exception {
		String mobile = "13655550001";
		LoginByPhoneActivity phone = open(LoginByPhoneActivity.class, null);
		type(phone, R.id.et_phonenum, mobile);
		phone.findViewById(R.id.btn_verify).performClick();
		Screens.waitFor(() -> "发送成功".equals(toastText()));
		// Reads the code the server recorded for this number.
		String code = code(m_Store, mobile);

		// Picks a code that is always different from the real one: "654321" if the real code is
		// "123456", otherwise "123456".
		type(phone, R.id.et_verifynum, code.equals("123456") ? "654321" : "123456");
		phone.findViewById(R.id.btn_login).performClick();
		Screens.waitFor(() -> "验证码错误".equals(toastText()));
		assertFalse(phone.isFinishing());

		type(phone, R.id.et_verifynum, code);
		phone.findViewById(R.id.btn_login).performClick();
		Screens.waitFor(phone::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(phone).getResultCode());
		User user = m_SystemService.getCurrentUser();
		// A number that logs in only by code gets the account "sms_" plus the number.
		assertEquals("sms_" + mobile, user.getAccount());
		assertTrue(user.isOnlyTokenLogin());
		// A successful getPassengers call shows that later calls are signed with the new code
		// account.
		assertTrue(((BuyApplication) phone.getApplication()).getDataSource().getInvoker().invoke("getPassengers").isSuccess());
	}

	/**
	 * 只用验证码登录过的用户登录后设置密码和昵称，再以新密码登录。
	 */
	@Test
	public void tokenUserSetsPassword() throws Exception {
		VerifyPhoneLoginActivity verify = open(VerifyPhoneLoginActivity.class, null);
		type(verify, R.id.et_phonenum, TOKEN_MOBILE);
		verify.findViewById(R.id.btn_verify).performClick();
		Screens.waitFor(() -> "发送成功".equals(toastText()));
		type(verify, R.id.et_verifynum, code(m_Store, TOKEN_MOBILE));
		verify.findViewById(R.id.btn_mobile_login).performClick();
		// Waits for both the token-only login and the dialog it raises; confirming the dialog is
		// what starts PasswordSettingActivity.
		Screens.waitFor(() -> m_SystemService.getCurrentUser().isOnlyTokenLogin()
				&& org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
		Screens.confirmDialog();

		PasswordSettingActivity setting = open(PasswordSettingActivity.class, shadowOf(verify).getNextStartedActivity());
		type(setting, R.id.et_password, "newpass1");
		type(setting, R.id.et_confirm_password, "newpass1");
		type(setting, R.id.et_nickname, "阿林哥");
		setting.findViewById(R.id.btn_confirm).performClick();
		Screens.waitFor(setting::isFinishing);
		User user = m_SystemService.getCurrentUser();
		assertEquals(TOKEN_MOBILE, user.getAccount());
		assertEquals("阿林哥", user.getNickName());
		assertFalse(user.isOnlyTokenLogin());
		// The server keeps the MD5 hash of the new password in the psw field.
		assertEquals(Misc.md5Hash("newpass1"), user(m_Store, TOKEN_MOBILE).getString("psw"));
	}

	/**
	 * 重置密码：第一步发验证码（没有注册的号码不往下走），第二步错的验证码不重置，对的验证码重置后新密码能登录。
	 */
	@Test
	public void resetPassword() throws Exception {
		ResetPassOneActivity one = open(ResetPassOneActivity.class, null);
		type(one, R.id.et_mobile, "13655550009");
		one.findViewById(R.id.btn_next_step).performClick();
		Screens.waitFor(() -> "该手机号还没有注册".equals(toastText()));
		// An unregistered number shows a toast and starts no second step.
		assertNull(shadowOf(one).getNextStartedActivity());

		type(one, R.id.et_mobile, MOBILE);
		one.findViewById(R.id.btn_next_step).performClick();
		Intent[] next = new Intent[1];
		// The intent is captured in an array so the polling lambda can assign it.
		Screens.waitFor(() -> (next[0] = shadowOf(one).getNextStartedActivity()) != null);
		String code = code(m_Store, MOBILE);

		ResetPassTwoActivity two = open(ResetPassTwoActivity.class, next[0]);
		type(two, R.id.et_new_psw, "reset123");
		type(two, R.id.et_new_psw_cf, "reset123");
		// The same wrong-code choice as in smsCodeLogin, so this confirm always fails.
		type(two, R.id.et_verify_code, code.equals("123456") ? "654321" : "123456");
		two.findViewById(R.id.btn_confirm).performClick();
		Screens.waitFor(() -> "验证码错误".equals(toastText()));

		type(two, R.id.et_verify_code, code);
		two.findViewById(R.id.btn_confirm).performClick();
		Screens.waitFor(two::isFinishing);
		assertEquals("密码重置成功", toastText());
		// The reset password now works for a direct login.
		assertTrue(m_SystemService.login(MOBILE, "reset123", "1", null));
	}

	/**
	 * 只用验证码登录的用户退出时设置密码：服务端存下密码，客户端退出登录。
	 */
	@Test
	public void logoutSetsPassword() throws Exception {
		assertTrue(m_SystemService.sendVertifyCode(TOKEN_MOBILE));
		// Logs the token user in by code through the service, without going through a screen.
		assertTrue(m_SystemService.login(TOKEN_MOBILE, code(m_Store, TOKEN_MOBILE), null));
		LogoutActivity logout = open(LogoutActivity.class, null);
		type(logout, R.id.et_password, "abc12345");
		type(logout, R.id.et_repassword, "abc12345");
		logout.findViewById(R.id.btn_confirm).performClick();
		Screens.waitFor(logout::isFinishing);
		assertEquals("密码设置成功", toastText());
		// After logout the service has no current user at all, not even the system user.
		assertNull(m_SystemService.getCurrentUser());
		assertEquals(Misc.md5Hash("abc12345"), user(m_Store, TOKEN_MOBILE).getString("psw"));
	}

	static <T extends Activity> T open(Class<T> clazz, Intent intent) {
		return Robolectric.buildActivity(clazz, intent).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String toastText() {
		// Returns null until a toast has been shown, so waitFor conditions can compare against it
		// safely.
		return org.robolectric.shadows.ShadowToast.getLatestToast() == null ? null : Screens.toast();
	}

	/** @return 服务端最后发给手机号的验证码 */
	static String code(Store store, String mobile) {
		// Each match overwrites code, so the last matching row wins; the result is null when none
		// matches.
		String code = null;
		synchronized (store) {
			for (JSONObject c : store.table("smscodes")) {
				if (mobile.equals(c.optString("mobile"))) {
					code = c.optString("code");
				}
			}
		}
		return code;
	}

	static JSONObject user(Store store, String mobile) {
		synchronized (store) {
			for (JSONObject u : store.table("users")) {
				// Returns the first user whose login_name equals the number, or null if there is
				// none.
				if (mobile.equals(u.optString("login_name"))) {
					return u;
				}
			}
		}
		return null;
	}
}
