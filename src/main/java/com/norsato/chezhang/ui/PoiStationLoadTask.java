/*
 * Fetches the port stations for one city into the activity's points field, then posts what 2 so
 * the handler draws them, but only when the list is non-empty.
 */
package com.norsato.chezhang.ui;

import android.os.Message;

final class PoiStationLoadTask implements Runnable {

    PoiStationLoadTask(CommonPoiMapActivity activity, String cityName) {
        this.activity = activity;
        this.cityName = cityName;
    }

    public final void run() {
        // points is assigned even when the result is null or empty, replacing any earlier list
        // before the check.
        activity.points = activity.trafficService.findPortStations(cityName);
        if (activity.points != null && activity.points.size() > 0) {
            Message msg2 = activity.handler.obtainMessage();
            msg2.what = 2;
            activity.handler.sendMessage(msg2);
        }
    }

    final CommonPoiMapActivity activity;
    private final String cityName; 
}
