/*
 * Stand-in for the ZXing Android camera glue: what CaptureActivityHandler calls back on the scan
 * screen; not the real glue (which called the screen class itself). Written from the methods the
 * scan screen has.
 */
package com.zxing.decoding;

import android.graphics.Bitmap;

import com.google.zxing.Result;

/**
 * 扫描界面。
 */
public interface DecodeHost {

	/**
	 * 识别成功，在主线程调用。
	 *
	 * @param barcode 识别出条码的预览帧
	 */
	void handleDecode(Result result, Bitmap barcode);

	/** 重新开始识别时重画取景框。 */
	void drawViewfinder();
}
