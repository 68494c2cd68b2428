/*
 * Encodes text as a QR code with ZXing and paints the resulting bit matrix into a black-and-white
 * ARGB_8888 bitmap of the requested size.
 */
package com.norsato.ui.app;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norsato.tern.util.Misc;

import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码（QR）图片生成
 */
public final class Erweima {

	private Erweima() {
	}

	/**
	 * 把内容编码为 width x height 的黑白二维码图片（UTF-8）；内容为空或无法编码时返回 null
	 */
	public static Bitmap createQRImage(String content, int width, int height) {
		if (Misc.isEmpty(content)) {
			return null;
		}
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// UTF-8 is set explicitly so that Chinese and other non-ASCII content is encoded as given.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
		} catch (WriterException e) {
			// Encoding failures are logged and reported as null rather than thrown.
			Misc._Logger.warn("二维码生成失败：" + e.getMessage());
			return null;
		}
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels are row-major: with width 200, module (x=5, y=2) lands at index 2*200+5 =
				// 405.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * 边长为 size 的正方形二维码
	 */
	public static Bitmap makrQrCodeImage(String content, int size) {
		// Using the same size for both sides keeps the code square.
		return createQRImage(content, size, size);
	}
}
