/*
 * Stand-in for the ZXing Android camera glue: the viewfinder drawn over the camera preview; not the
 * real glue. It dims the preview around a centred square frame.
 */
package com.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 取景框。
 */
public final class ViewfinderView extends View {
	private static final int MASK_COLOR = 0x60000000;
	private static final int FRAME_STROKE = 4;

	private final Paint m_Paint = new Paint();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 重画取景框。 */
	public void drawViewfinder() {
		invalidate();
	}

	/**
	 * The frame's side is 3/5 of the shorter side of the view.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Unlike ZXing's viewfinder, no laser line or result points are drawn, and the frame comes
		// from the view size, not the camera manager.
		final int width = getWidth();
		final int height = getHeight();
		final int side = Math.min(width, height) * 3 / 5;
		final int left = (width - side) / 2;
		final int top = (height - side) / 2;
		final int right = left + side;
		final int bottom = top + side;
		m_Paint.setStyle(Paint.Style.FILL);
		m_Paint.setColor(MASK_COLOR);
		canvas.drawRect(0, 0, width, top, m_Paint);
		canvas.drawRect(0, top, left, bottom, m_Paint);
		canvas.drawRect(right, top, width, bottom, m_Paint);
		canvas.drawRect(0, bottom, width, height, m_Paint);
		m_Paint.setStyle(Paint.Style.STROKE);
		m_Paint.setStrokeWidth(FRAME_STROKE);
		m_Paint.setColor(Color.WHITE);
		canvas.drawRect(left, top, right, bottom, m_Paint);
	}
}
