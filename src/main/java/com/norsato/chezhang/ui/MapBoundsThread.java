/*
 * On its own thread, computes a map span covering the user's location and a list of GeoPoints,
 * then posts it to the given handler as what 1. The bounds start at the user's position in E6
 * units and widen to take in every point; their midpoint becomes the center. If no location is
 * known, nothing is posted.
 */
package com.norsato.chezhang.ui;

import android.os.Handler;
import android.os.Message;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.List;

final class MapBoundsThread extends Thread {

    MapBoundsThread(CommonPoiMapActivity activity, List pointsData, Handler handler) {
        this.activity = activity;
        stations = pointsData;
        this.handler = handler;
    }
    
    public final void run() {
        try {
            // Waits briefly before reading the location; an interrupted sleep is ignored.
            sleep(100);
        } catch (Exception e) {
        }
        if (activity.locationOverlay.getMyLocation() != null) {
            // Multiplying degrees by 1,000,000 gives the integer E6 units GeoPoint uses; for
            // example, 31.2 becomes 31200000.
            int left = (int) (activity.locationOverlay.getMyLocation().latitude * 1000000);
            int buttom = (int) (activity.locationOverlay.getMyLocation().latitude * 1000000);
            int right = (int) (activity.locationOverlay.getMyLocation().longitude * 1000000);
            int top = (int) (activity.locationOverlay.getMyLocation().longitude * 1000000);

            for (int i = 0; i < stations.size(); i++) {
                GeoPoint t = (GeoPoint) stations.get(i);
                left = Math.max(left, t.getLatitudeE6());
                buttom = Math.min(buttom, t.getLatitudeE6());
                right = Math.max(right, t.getLongitudeE6());
                top = Math.min(top, t.getLongitudeE6());
            }
            // Each center coordinate is the average of the maximum and minimum. For example,
            // latitudes 31000000 and 31200000 give 31100000, and the span sent is their
            // difference, 200000.
            int latSpan = (left + buttom) / 2;
            int lonSpan = (right + top) / 2;
            GeoPoint center = new GeoPoint(latSpan, lonSpan);

            Message msg = handler.obtainMessage();
            msg.obj = activity.new MapSpan(left - buttom, right - top, center);
            msg.what = 1;
            handler.sendMessage(msg);
        } else { // 定位失败不做作何处理
            return;
        }
    }
    
    final CommonPoiMapActivity activity;
    private final List stations;
    private final Handler handler;
}
