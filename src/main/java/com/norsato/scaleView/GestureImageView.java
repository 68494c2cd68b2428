/*
 * Pinch zoom goes through a ScaleGestureDetector whose listener switches the view from FIT_CENTER
 * to MATRIX on the first scale, then scales a private matrix around the pinch focus. After each
 * scale or drag step, applyMatrix centers or clamps the image against the view bounds and installs
 * the matrix. onTouchEvent passes every event to the detector and tracks one-finger drags while
 * zoomed. When a zoom or drag ends, m_Moved turns the release into a cancel for the base class.
 * Setting any new image returns the view to FIT_CENTER.
 */
package com.norsato.scaleView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * 可双指缩放、放大后可拖动的图片。未缩放时按 FIT_CENTER 显示；单击仍交给 OnClickListener，
 * 缩放或拖动过的手势不算单击。
 */
public class GestureImageView extends ImageView {
	/** 相对适应屏幕大小的最大放大倍数 */
	private static final float MAX_ZOOM = 4f;

	private Matrix m_Matrix;
	private ScaleGestureDetector m_ScaleDetector;
	private int m_TouchSlop;
	/** 相对 FIT_CENTER 的放大倍数，1 表示未缩放 */
	private float m_Zoom = 1f;
	private boolean m_Zoomed;
	private float m_LastX;
	private float m_LastY;
	/** 本次手势缩放或拖动过，抬起时不触发单击 */
	private boolean m_Moved;

	public GestureImageView(Context context) {
		super(context);
		init(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		m_Matrix = new Matrix();
		m_TouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		m_ScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						if (!m_Zoomed) {
							// 从当前 FIT_CENTER 的矩阵开始缩放
							m_Matrix.set(getImageMatrix());
							setScaleType(ScaleType.MATRIX);
							m_Zoomed = true;
						}
						m_Moved = true;
						return true;
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Zoom is clamped to 1..MAX_ZOOM, and the matrix gets only the ratio
						// actually applied: at zoom 3 with a scale factor of 1.5, zoom becomes 4
						// and the matrix is scaled by 4/3.
						float zoom = Math.max(1f, Math.min(MAX_ZOOM, m_Zoom * detector.getScaleFactor()));
						float factor = zoom / m_Zoom;
						m_Zoom = zoom;
						m_Matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						applyMatrix();
						return true;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
						// The clamp never lets m_Zoom drop below 1, so this runs when the user
						// pinches fully back out, and FIT_CENTER is restored.
						if (m_Zoom <= 1f) {
							resetZoom();
						}
					}
				});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		resetZoom();
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		resetZoom();
		super.setImageResource(resId);
	}

	@Override
	public void setImageURI(Uri uri) {
		resetZoom();
		super.setImageURI(uri);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Runs first so that isInProgress below reflects this event.
		m_ScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			m_LastX = event.getX();
			m_LastY = event.getY();
			m_Moved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			m_Moved = true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 继续用留在屏幕上的手指拖动
			int index = event.getActionIndex() == 0 ? 1 : 0;
			m_LastX = event.getX(index);
			m_LastY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			if (m_Zoomed && !m_ScaleDetector.isInProgress() && event.getPointerCount() == 1) {
				float dx = event.getX() - m_LastX;
				float dy = event.getY() - m_LastY;
				// m_LastX/Y change only when a drag step is applied, so the slop is measured from
				// the down point. After the first step, every move translates the image.
				if (m_Moved || Math.abs(dx) > m_TouchSlop || Math.abs(dy) > m_TouchSlop) {
					m_Moved = true;
					m_Matrix.postTranslate(dx, dy);
					applyMatrix();
					m_LastX = event.getX();
					m_LastY = event.getY();
				}
			}
			break;
		default:
			break;
		}
		if (m_Moved && event.getActionMasked() == MotionEvent.ACTION_UP) {
			// 缩放或拖动结束，取消按下状态而不触发单击
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		// Always returning true keeps the rest of the gesture coming to this view.
		super.onTouchEvent(event);
		return true;
	}

	/**
	 * 图片比控件小的方向居中，比控件大的方向不留空白
	 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d != null) {
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			m_Matrix.mapRect(rect);
			m_Matrix.postTranslate(fix(rect.left, rect.right, getWidth()),
					fix(rect.top, rect.bottom, getHeight()));
		}
		setImageMatrix(m_Matrix);
	}

	/**
	 * Offset along one axis: a span that fits is centered, otherwise a gap at an edge is closed.
	 * With size 100: 10..70 gives 10 (moves it to 20..80), 30..230 gives -30, -150..50 gives 50
	 * (moves it to -100..100), and -50..150 gives 0.
	 */
	private static float fix(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	/**
	 * m_Matrix is left as it is; the next onScaleBegin replaces it with the current image matrix.
	 */
	private void resetZoom() {
		// 父类构造时也会调用 setImageDrawable，那时还没有缩放过
		if (m_Zoomed) {
			m_Zoomed = false;
			m_Zoom = 1f;
			setScaleType(ScaleType.FIT_CENTER);
		}
	}
}
