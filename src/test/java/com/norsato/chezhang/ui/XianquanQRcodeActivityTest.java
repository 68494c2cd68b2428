/*
 * Tests the group QR code screen, which shows the locally stored group's name and counts and draws
 * its link as a QR code. decode reads the image back with ZXing by copying its pixels into an RGB
 * luminance source and binarizing it, so the test checks the encoded text itself and not just that
 * a bitmap exists. A group not loaded locally makes the screen show a toast and finish.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.norsato.chezhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 线圈的二维码：线圈名、线粉和贡献值，二维码里是线圈的链接；线圈不在本地时提示。
 */
@RunWith(RobolectricTestRunner.class)
public class XianquanQRcodeActivityTest extends GroupScreens {

	/** @return 图片里二维码的文字 */
	static String decode(Bitmap image) throws Exception {
		// getPixels fills one int per pixel, row by row with a stride equal to the width, which is
		// the layout RGBLuminanceSource takes.
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		// ZXing throws when no code is found in the image, which fails the test.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(),
				image.getHeight(), pixels)))).getText();
	}

	static Bitmap code(XianquanQRcodeActivity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_code_image)).getDrawable()).getBitmap();
	}

	@Test
	public void theGroupsCode() throws Exception {
		group("g1");
		XianquanQRcodeActivity a = open(XianquanQRcodeActivity.class,
				intent(XianquanQRcodeActivity.class).putExtra("object_id", "g1@RouteGroup@g1"));
		assertEquals("广州-深圳", text(a, R.id.tv_group_name));
		assertEquals("128 线粉 | 560 贡献值", text(a, R.id.tv_att_msg));
		// 线粉榜也为线圈生成二维码（同一个缓存，网址的写法不同），都是线圈的远程标识加".xq"
		String link = decode(code(a));
		// Only the prefix and the suffix are checked, so the host between them is left open; the
		// link is used as the failure message.
		assertTrue(link, link.startsWith("http://xq.") && link.endsWith("/g1.xq"));

		// g2 was not loaded with group(), so the screen has nothing to encode.
		XianquanQRcodeActivity missing = open(XianquanQRcodeActivity.class,
				intent(XianquanQRcodeActivity.class).putExtra("object_id", "g2@RouteGroup@g2"));
		assertEquals("二维码数据丢失", Screens.toast());
		assertTrue(missing.isFinishing());
	}
}
