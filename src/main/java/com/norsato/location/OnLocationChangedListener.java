package com.norsato.location;

/**
 * 地点变动监听器。
 *
 */
public interface OnLocationChangedListener {

    /**
     * LocationService calls this while holding its own lock, on whichever thread delivered the
     * fix.
     */
    void onLocationChanged(LocationFix fix);
}
