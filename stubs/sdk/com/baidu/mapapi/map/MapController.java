/*
 * Stand-in for the Baidu map SDK: the map's centre and zoom. Written from the app's callers; not the
 * real SDK. It keeps the centre and zoom level the app sets, gives them back, and has the MapView
 * place its pinned child views accordingly. Nothing is animated.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * 地图控制器：中心点与缩放级别。Levels run from 3 (whole world) to 19 (street); at level z the
 * world is 256 * 2^z pixels wide.
 */
public final class MapController {
	static final int MIN_ZOOM = 3;
	static final int MAX_ZOOM = 19;

	private final MapView m_MapView;
	/** Starts at (0, 0) until the app sets a centre. */
	private GeoPoint m_Center = new GeoPoint(0, 0);
	private int m_Zoom = 12;

	MapController(MapView mapView) {
		m_MapView = mapView;
	}

	/**
	 * 设置缩放级别，超出3到19时取最近的边界值。
	 */
	public void setZoom(int zoom) {
		m_Zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		m_MapView.requestLayout();
	}

	public int getZoomLevel() {
		return m_Zoom;
	}

	public void setCenter(GeoPoint center) {
		m_Center = center;
		m_MapView.requestLayout();
	}

	public GeoPoint getCenter() {
		return m_Center;
	}

	/** Moves at once, like setCenter. */
	public void animateTo(GeoPoint center) {
		setCenter(center);
	}

	public void zoomIn() {
		setZoom(m_Zoom + 1);
	}

	public void zoomOut() {
		setZoom(m_Zoom - 1);
	}

	/**
	 * 选择能在地图视图内完整显示该经纬度跨度（1E6度）的最大级别，以当前中心为准。Before the view is
	 * laid out (zero size) the zoom is left unchanged.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		final int width = m_MapView.getWidth();
		final int height = m_MapView.getHeight();
		if (width <= 0 || height <= 0) {
			return;
		}
		final double lat = m_Center.getLatitudeE6() / 1E6;
		final double halfLat = latSpanE6 / 2E6;
		final double worldWidth = MapView.worldX(lonSpanE6 / 1E6) - MapView.worldX(0);
		final double worldHeight = MapView.worldY(lat - halfLat) - MapView.worldY(lat + halfLat);
		int zoom = MAX_ZOOM;
		while (zoom > MIN_ZOOM && (worldWidth * MapView.worldPixels(zoom) > width
				|| worldHeight * MapView.worldPixels(zoom) > height)) {
			zoom--;
		}
		setZoom(zoom);
	}
}
