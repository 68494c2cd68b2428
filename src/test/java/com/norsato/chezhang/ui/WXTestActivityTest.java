/*
 * Opens the WeChat test page on a Robolectric host where WeChat is not installed, presses its test
 * button and expects the not-supported toast.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;

import com.norsato.chezhang.R;
import com.norsato.server.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 微信测试页：没有微信时检查得到“不支持”。
 */
@RunWith(RobolectricTestRunner.class)
public class WXTestActivityTest {
	@Test
	public void reportsWeChatMissing() throws Exception {
		StartApp.prepareHost();
		WXTestActivity test = MyCouponActivityTest.open(WXTestActivity.class, null);
		test.findViewById(R.id.btn_wx_test).performClick();
		assertEquals("不支持~", Screens.toast());
	}
}
