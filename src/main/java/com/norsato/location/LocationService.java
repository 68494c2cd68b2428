package com.norsato.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.norsato.geo.GeoPoint2;
import com.norsato.ui.app.CoordinateConverter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 统一进行地点定位管理，使用百度定位与系统网络定位。
 *
 */
public final class LocationService implements LocationListener,
        BDLocationListener {

    /**
     * 位置管理器
     */
    private LocationManager locationManager;

    /**
     * 百度定位客户端。
     */
    private LocationClient baiduClient;

    /**
     * 监听器
     */
    private ArrayList listeners;

    /**
     * 定位信息
     */
    private LocationFix lastFix;

    /**
     * 是否正在定位
     */
    private boolean updating;

    /**
     * System fixes carry no BD09 values, so LocationFix converts them lazily.
     */
    @Override
    public final void onLocationChanged(final Location loc) {
        if (loc != null) {
            notifyListeners(new LocationFix(loc.getLongitude(), loc
                    .getLatitude(), loc.getAccuracy(),// 精度
                    loc.getSpeed(),// 速度
                    loc.getBearing()));// 方位角
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        // 提供商状态发生变化时调用此函数
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
        // 提供商被关闭时
    }

    /**
     * This only configures the sources. Nothing starts until the first listener is added.
     */
    public LocationService(Context context) {
        final LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(10 * 1000);
        option.setPriority(1);
        option.setServiceName("com.baidu.location.service_v2.9");

        baiduClient = new LocationClient(context);
        baiduClient.setLocOption(option);
        baiduClient.registerLocationListener(this);
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        listeners = new ArrayList();
    }

    /**
     * Iterating a copy lets a listener add or remove itself during its callback on the same thread
     * without a ConcurrentModificationException. lastFix is set only after every listener has run.
     */
    private synchronized void notifyListeners(LocationFix fix) {
        final ArrayList copy = new ArrayList();
        copy.addAll(listeners);
        for (Iterator iter = copy.iterator(); iter.hasNext(); ) {
            final OnLocationChangedListener l = (OnLocationChangedListener) iter
                    .next();
            l.onLocationChanged(fix);
        }
        lastFix = fix;
    }

    /**
     * GPS是否启用
     */
    public final boolean isGpsEnabled() {
        if (locationManager.getProvider(LocationManager.GPS_PROVIDER) == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 返回一天内最近的定位结果，没有时返回null。
     */
    public final LocationFix getLastKnownFix() {
        // A cached fix is kept for up to one day, that is 24*3600*1000 = 86,400,000 ms. After that
        // the network provider's last location is tried.
        if (lastFix != null
                && !(System.currentTimeMillis() - lastFix.time > (1 * 24 * 3600 * 1000L))) {
            return lastFix;
        }
        final LocationManager lm = locationManager;
        final long now = System.currentTimeMillis();
        Location loc = null;
        if (lm.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
            loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // A location exactly one day old or older is dropped, and null is returned.
            if (loc != null && loc.getTime() + (1 * 24 * 3600 * 1000L) <= now) {
                loc = null;
            }
        }
        if (loc != null) {
            return new LocationFix(loc.getLongitude(), loc.getLatitude(),
                    loc.getAccuracy(),// 精度
                    loc.getSpeed(),// 速度
                    loc.getBearing());// 方位角
        }
        return null;
    }

    /**
     * 添加一个监听器，第一个监听器加入时启动定位
     */
    public final synchronized void addListener(OnLocationChangedListener listener) {
        // Duplicates are allowed. A listener added twice is notified twice and must be removed
        // twice.
        listeners.add(listener);
        // The first listener starts both sources. Network updates come at most every 10 s or 10 m
        // and are delivered on the main looper.
        if (listeners.size() == 1) {
            baiduClient.start();
            if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 10000, 10, this,
                        Looper.getMainLooper());
            }
            updating = true;
        } else if (listeners.size() > 1) {
            if (baiduClient.isStarted()) {
                baiduClient.requestLocation();
            } else {
                baiduClient.start();
            }
        }
    }

    /**
     * 移除一个监听器，最后一个监听器移除后停止定位
     */
    public final synchronized void removeListener(
            OnLocationChangedListener listener) {
        // Removing an unknown listener changes nothing. Updates stop only when the last listener
        // leaves.
        if (!listeners.remove(listener)) {
            return;
        }
        if (listeners.size() == 0) {
            baiduClient.stop();
            locationManager.removeUpdates(this);
            updating = false;
        }
    }

    @Override
    public final void onReceiveLocation(BDLocation loc) {
        // Baidu reports BD09. The inverse BD09 formula gives a GCJ-02 point p3. Subtracting the
        // offset toGcj adds to p3 gives a one-step estimate of the uncorrected point.
        if (loc != null) {// 需要被坐标转换
            final GeoPoint2 bp2 = GeoPoint2.create(loc.getLongitude(),
                    loc.getLatitude());
            final double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
            final double x = bp2.longitude - 0.0065;
            final double y = bp2.latitude - 0.0060;
            final double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y
                    * x_pi);
            final double theta = Math.atan2(y, x) - 0.000003
                    * Math.cos(x * x_pi);
            final GeoPoint2 p3 = GeoPoint2.create(z * Math.cos(theta), z
                    * Math.sin(theta));

            final GeoPoint2 np3 = CoordinateConverter.toGcj(p3);// 它经过加密
            // p2即转换成真实地球坐标的点
            final double o1 = np3.longitude - p3.longitude;
            final double o2 = np3.latitude - p3.latitude;
            final GeoPoint2 p2 = GeoPoint2.create(p3.longitude - o1,
                    p3.latitude - o2);

            // Both the estimated raw point and the original BD09 point are stored, so getResolved*
            // never reconverts.
            notifyListeners(new LocationFix(p2.longitude, p2.latitude, bp2.longitude, bp2.latitude,
                    loc.getRadius(),// 精度
                    loc.getSpeed(),// 速度
                    loc.getDerect()));// 方位角
        }
    }

    @Override
    public final void onReceivePoi(BDLocation location) {
    }
}
