package com.norsato.location;

/**
 * 地点变动监听器。
 *
 */
public interface MyLocationListener {

    /**
     * MyLocationProvider calls this while holding its own lock, on whichever thread delivered the
     * fix.
     */
    void onLocationChanged(MyLocation location);
}
