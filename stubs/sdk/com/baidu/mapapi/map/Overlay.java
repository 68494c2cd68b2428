/*
 * Stand-in for the Baidu map SDK: the base of everything kept in MapView.getOverlays(). Written from
 * the app's callers; not the real SDK. Overlays are kept but not drawn.
 */
package com.baidu.mapapi.map;

/**
 * 地图覆盖物。
 */
public abstract class Overlay {
}
