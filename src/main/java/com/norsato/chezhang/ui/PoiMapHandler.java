/*
 * Main-thread side of the station map. Message 1 carries a MapSpan and recenters and zooms the map
 * to it. Message 2 turns the activity's loaded stations into GeoPoints and names, builds the
 * popups, fits the map to those points and fills the station list.
 */
package com.norsato.chezhang.ui;

import android.os.Handler;
import android.os.Message;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.norsato.chezhang.traffic.PortStation;
import com.norsato.gis.EarthPointExt;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示车站信息
 * 
 *
 */
final class PoiMapHandler extends Handler {

    PoiMapHandler(CommonPoiMapActivity activity) {
        this.activity = activity;
    }
    
    public void handleMessage(Message msg) {
        if (msg.what == 1 && msg.obj != null) {
            CommonPoiMapActivity.MapSpan span = (CommonPoiMapActivity.MapSpan) msg.obj;
            activity.mapController.setCenter(span.getCenterGeoPoint());
            // Each span gets 1500 E6 units of padding; for example, a latitude span of 200000
            // zooms to 201500.
            activity.mapController.zoomToSpan(span.getSpanLatDelta()+1500, span.getSpanLngDelta()+1500);
            activity.mapView.refresh();
        } else if (msg.what == 2) {
            List<GeoPoint> poiS_pts = new ArrayList<GeoPoint>();
            List<String> poiS_names = new ArrayList<String>();
            // Points and names are appended in the same order, so index i in both lists refers to
            // the same station.
            for (int i = 0; i < activity.points.size(); i++) {
                PortStation ps = activity.points.get(i); 
                EarthPointExt temp = ps.getLocation();
                GeoPoint p = null;
                // Uncorrected locations go through EarthPointExt.toBaidu09 before conversion.
                if (!temp.isBaidu09()) {
                    temp = EarthPointExt.toBaidu09(temp);
                    p = activity.toGeopoint(temp);
                } else {
                    p = activity.toGeopoint(temp);
                }
                poiS_pts.add(p);
                poiS_names.add(ps.getName());
            }
            activity.initpopview(poiS_pts, poiS_names);
            activity.fitPoints(poiS_pts,activity.handler);
            activity.stationAdapter.setDate(activity.points);
            return;
        }
    }
    
    final CommonPoiMapActivity activity;
}
