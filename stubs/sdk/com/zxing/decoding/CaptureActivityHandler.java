/*
 * Stand-in for the ZXing Android camera glue: decodes camera frames and hands the result to the
 * scan screen; not the real glue. Frames come from the stand-in CameraManager and are decoded with
 * ZXing core on a worker thread.
 */
package com.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zxing.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * 扫描识别，运行在主线程。Decoding starts at once; after a result it stops until
 * restartPreviewAndDecode(). Frames that hold no code are retried every FRAME_INTERVAL_MS.
 */
public final class CaptureActivityHandler extends Handler {
	private static final int DECODED = 1;
	private static final long FRAME_INTERVAL_MS = 100;

	private final DecodeHost m_Host;
	private final MultiFormatReader m_Reader = new MultiFormatReader();
	private final Object m_Lock = new Object();
	private final Thread m_DecodeThread;
	/** Guarded by m_Lock. */
	private boolean m_Decoding;
	/** Guarded by m_Lock. */
	private boolean m_Quit;

	/**
	 * @param formats 要识别的格式，null或空时识别全部格式
	 * @param charset 文本编码，null时自动判断
	 */
	public CaptureActivityHandler(DecodeHost host, Vector<BarcodeFormat> formats, String charset) {
		super(Looper.getMainLooper());
		m_Host = host;
		final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (formats != null && !formats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		}
		if (charset != null) {
			hints.put(DecodeHintType.CHARACTER_SET, charset);
		}
		m_Reader.setHints(hints);
		m_DecodeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				decodeLoop();
			}
		}, "decode");
		m_DecodeThread.start();
		restartPreviewAndDecode();
	}

	/**
	 * 重新开始识别。
	 */
	public void restartPreviewAndDecode() {
		// Unlike the real glue, no autofocus is requested.
		synchronized (m_Lock) {
			m_Decoding = true;
			m_Lock.notifyAll();
		}
		m_Host.drawViewfinder();
	}

	/**
	 * 停止识别并等待识别线程结束；no result is handed on afterwards.
	 */
	public void quitSynchronously() {
		// Unlike the real glue, quitting does not stop the camera preview.
		synchronized (m_Lock) {
			m_Quit = true;
			m_Lock.notifyAll();
		}
		try {
			m_DecodeThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		removeMessages(DECODED);
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == DECODED) {
			final Decoded decoded = (Decoded) msg.obj;
			m_Host.handleDecode(decoded.m_Result, decoded.m_Frame);
		}
	}

	private void decodeLoop() {
		try {
			while (true) {
				synchronized (m_Lock) {
					while (!m_Quit && !m_Decoding) {
						m_Lock.wait();
					}
					if (m_Quit) {
						return;
					}
				}
				final Bitmap frame = CameraManager.get().getPreviewFrame();
				final Result result = frame == null ? null : decode(frame);
				synchronized (m_Lock) {
					if (m_Quit) {
						return;
					}
					if (result != null) {
						m_Decoding = false;
						// The full colour frame is passed on, where the real glue passes a
						// greyscale crop of the viewfinder rectangle.
						obtainMessage(DECODED, new Decoded(result, frame)).sendToTarget();
					} else {
						m_Lock.wait(FRAME_INTERVAL_MS);
					}
				}
			}
		} catch (InterruptedException e) {
			// Ends decoding.
		}
	}

	/**
	 * @return null when the frame holds no readable code
	 */
	private Result decode(Bitmap frame) {
		final int width = frame.getWidth();
		final int height = frame.getHeight();
		final int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		// The whole bitmap is searched, where the real glue decodes only the viewfinder rectangle
		// of the YUV preview data.
		final BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(width, height, pixels)));
		try {
			return m_Reader.decodeWithState(image);
		} catch (ReaderException e) {
			return null;
		} finally {
			m_Reader.reset();
		}
	}

	private static final class Decoded {
		final Result m_Result;
		final Bitmap m_Frame;

		Decoded(Result result, Bitmap frame) {
			m_Result = result;
			m_Frame = frame;
		}
	}
}
