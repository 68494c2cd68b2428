/*
 * Stand-in for the ZXing Android camera glue: a camera made of one still image; not the real glue.
 * A camera is a device, so the preview image is set from outside with setPreviewImage(Bitmap),
 * the stand-in's only hook. Without an image there is no camera: openDriver throws IOException.
 * The preview is not drawn on the surface; its frames go to CaptureActivityHandler for decoding.
 */
package com.zxing.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 摄像头管理，单例。
 */
public final class CameraManager {
	private static CameraManager m_Instance;
	/** What the camera sees; null means the device has no camera. */
	private static volatile Bitmap m_PreviewImage;

	private volatile boolean m_Open;
	private boolean m_LightOn;

	private CameraManager() {
	}

	/**
	 * 初始化，须在get()之前调用；later calls keep the first instance.
	 */
	public static void init(Context context) {
		if (m_Instance == null) {
			m_Instance = new CameraManager();
		}
	}

	public static CameraManager get() {
		return m_Instance;
	}

	/**
	 * Sets the image the camera sees from now on (null: no camera). The device side of the
	 * stand-in, for tests.
	 */
	public static void setPreviewImage(Bitmap image) {
		m_PreviewImage = image;
	}

	/**
	 * 打开摄像头开始预览。
	 *
	 * @throws IOException when there is no camera
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (m_PreviewImage == null) {
			throw new IOException("no camera");
		}
		m_Open = true;
	}

	/** 关闭摄像头和闪光灯；does nothing when not open. */
	public void closeDriver() {
		m_Open = false;
		m_LightOn = false;
	}

	/**
	 * The current preview frame, for CaptureActivityHandler.
	 *
	 * @return null while the driver is closed
	 */
	public Bitmap getPreviewFrame() {
		// The real manager pushes preview frames to a handler through requestPreviewFrame; here
		// the decode thread pulls them.
		return m_Open ? m_PreviewImage : null;
	}

	public boolean isLightOn() {
		return m_LightOn;
	}

	/** 打开闪光灯；the light belongs to the camera, so nothing lights while it is closed. */
	public void openLight() {
		m_LightOn = m_Open;
	}

	public void closeLight() {
		m_LightOn = false;
	}
}
