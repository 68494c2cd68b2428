/*
 * Acts as QQ Wallet calling back into the app: it opens QQpayResultActivity with a callback URI
 * whose query holds "result" and, for completed payments, an URL-encoded "response". Each outcome
 * is read from the toast and from the last broadcast the application sent. A second test passes a
 * title and content to the pay event detail screen and reads both back from its views.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.norsato.chezhang.R;
import com.norsato.chezhang.ui.model.PayEventExtras;

import java.net.URLEncoder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 手Q支付的回调（支付方以回调地址打开的页面）：支付完成时发出pay_result广播，失败、取消时提示；
 * * 支付活动说明页显示intent带来的标题和规则。
 */
@RunWith(RobolectricTestRunner.class)
public class QQpayResultActivityTest {

	static Activity callback(String query) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), QQpayResultActivity.class)
				.setData(Uri.parse("qwallet100000001://q/pay?type=pay&" + query));
		return Robolectric.buildActivity(QQpayResultActivity.class, i).setup().get();
	}

	static String response(String ret, String retmsg) throws Exception {
		// For ret "-1" and retmsg 余额不足, the text before encoding is ret:-1,data:{"retmsg":"余额不足"},
		// and that retmsg is what the failure toast shows.
		return "response=" + URLEncoder.encode("ret:" + ret + ",data:{\"retmsg\":\"" + retmsg + "\"}", "UTF-8");
	}

	static boolean broadcastPayResult() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the last broadcast is looked at, and an empty list means no pay_result was sent.
		return !sent.isEmpty() && "pay_result".equals(sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void qqPayCallback() throws Exception {
		Activity failed = callback("result=complete&" + response("-1", "余额不足"));
		assertTrue(failed.isFinishing());
		assertEquals("余额不足", Screens.toast());
		// A completed callback with a nonzero ret still closes the screen but must not broadcast
		// pay_result.
		assertTrue(!broadcastPayResult());
		// A cancelled payment is checked only through its toast.
		callback("result=cancel");
		assertEquals("支付流程系统取消本次支付", Screens.toast());

		Activity paid = callback("result=complete&" + response("0", "ok"));
		assertTrue(paid.isFinishing());
		assertTrue(broadcastPayResult());
	}

	@Test
	public void payEventDetail() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PayEventDetailActivity.class)
				.putExtra(PayEventExtras.EXTRA_TITLE, "微信支付立减").putExtra(PayEventExtras.EXTRA_CONTENT, "每单立减2元");
		PayEventDetailActivity a = Robolectric.buildActivity(PayEventDetailActivity.class, i).setup().get();
		assertEquals("支付活动", OrderActivityTest.title(a));
		assertEquals("微信支付立减", OrderActivityTest.text(a.getWindow().getDecorView(), R.id.tvTitle));
		assertEquals("每单立减2元", OrderActivityTest.text(a.getWindow().getDecorView(), R.id.tvContent));
	}
}
