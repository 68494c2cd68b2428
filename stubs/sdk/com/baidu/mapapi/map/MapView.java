/*
 * Stand-in for the Baidu map SDK: the map view. Written from the app's callers; not the real SDK.
 * A plain FrameLayout with no map drawn (no tiles, no overlays): it keeps the overlays and the
 * MapController's centre and zoom, and places child views added with MapView.LayoutParams at their
 * map point (Web Mercator, the child's bottom centre on the point).
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图视图。
 */
public class MapView extends FrameLayout {
	private final MapController m_Controller = new MapController(this);
	private final List<Overlay> m_Overlays = new ArrayList<Overlay>();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** There are no built-in zoom controls to show. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return m_Controller;
	}

	/**
	 * 覆盖物列表，可直接增删。
	 */
	public List<Overlay> getOverlays() {
		return m_Overlays;
	}

	/** 刷新：重新放置钉在地图点上的子视图。 */
	public void refresh() {
		requestLayout();
		invalidate();
	}

	/** Nothing of the map is saved, so nothing is restored. */
	public void onRestoreInstanceState(Bundle state) {
	}

	/** Nothing runs between onResume and onPause. */
	public void onResume() {
	}

	public void onPause() {
	}

	/** 销毁：清除覆盖物和子视图。 */
	public void destroy() {
		m_Overlays.clear();
		removeAllViews();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		final GeoPoint center = m_Controller.getCenter();
		final double pixels = worldPixels(m_Controller.getZoomLevel());
		final double cx = worldX(center.getLongitudeE6() / 1E6);
		final double cy = worldY(center.getLatitudeE6() / 1E6);
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE || !(child.getLayoutParams() instanceof LayoutParams)) {
				continue;
			}
			final GeoPoint p = ((LayoutParams) child.getLayoutParams()).m_Point;
			final int x = (right - left) / 2 + (int) Math.round((worldX(p.getLongitudeE6() / 1E6) - cx) * pixels);
			final int y = (bottom - top) / 2 + (int) Math.round((worldY(p.getLatitudeE6() / 1E6) - cy) * pixels);
			final int w = child.getMeasuredWidth();
			child.layout(x - w / 2, y - child.getMeasuredHeight(), x - w / 2 + w, y);
		}
	}

	/** World width in pixels at a zoom level. */
	static double worldPixels(int zoom) {
		return 256.0 * (1 << zoom);
	}

	/** Longitude to the Web Mercator x, 0 to 1 from west to east. */
	static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Latitude (clamped to ±85.05°) to the Web Mercator y, 0 to 1 from north to south. */
	static double worldY(double latitude) {
		final double phi = Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude)));
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
	}

	/**
	 * 钉在地图点上的子视图布局参数。
	 */
	public static class LayoutParams extends FrameLayout.LayoutParams {
		/** 子视图底边中点对准地图点；the only alignment the stand-in offers. */
		public static final int BOTTOM_CENTER = 81;

		final GeoPoint m_Point;

		/**
		 * @param point 地图点
		 * @param align BOTTOM_CENTER
		 */
		public LayoutParams(int width, int height, GeoPoint point, int align) {
			// The align argument is dropped, so every child is placed bottom-centre, while the
			// real SDK honours the alignment given.
			super(width, height);
			m_Point = point;
		}
	}
}
