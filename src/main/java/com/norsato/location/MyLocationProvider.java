/*
 * Merges two location sources, the Baidu LocationClient and the system network provider, into one
 * stream of MyLocation fixes for registered MyLocationListeners. Both sources call back into this
 * object: system fixes arrive through onLocationChanged on the main looper, and Baidu fixes arrive
 * through onReceiveLocation, which first turns their BD09 coordinates back toward WGS-84. Listener
 * registration drives the sources: the first addListener starts them, later ones ask Baidu for a
 * fresh fix, and removing the last listener stops both. notifyListeners and the add and remove
 * methods share the object's lock, and the most recently delivered fix is kept for
 * getLastKnownLocation.
 */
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
import com.norsato.gis.EarthPoint;
import com.norsato.ui.app.MarsConvert;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 统一进行地点定位管理，使用百度定位与系统网络定位。
 *
 */
public final class MyLocationProvider implements LocationListener,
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
    private MyLocation lastFix;

    /**
     * 是否正在定位
     */
    private boolean updating;

    /**
     * System fixes carry no BD09 values, so MyLocation converts them lazily.
     */
    @Override
    public final void onLocationChanged(final Location loc) {
        // A null location is dropped without notifying anyone.
        if (loc != null) {
            notifyListeners(new MyLocation(loc.getLongitude(), loc
                    .getLatitude(), loc.getAccuracy(),// 精度
                    loc.getSpeed(),// 速度
                    loc.getBearing()));// 方位角
        }
    }

    /**
     * Status, enable and disable events are ignored; the requested updates stay registered
     * whatever the provider's state.
     */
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
    public MyLocationProvider(Context context) {
        // Baidu is asked for bd09ll coordinates every 10 * 1000 ms with GPS allowed.
        // onReceiveLocation depends on that coordinate type when it reverses the BD09 form.
        final LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(10 * 1000);
        option.setPriority(1);
        option.setServiceName("com.baidu.location.service_v2.9");

        // The callback is registered now, but the client is started only by addListener.
        baiduClient = new LocationClient(context);
        baiduClient.setLocOption(option);
        baiduClient.registerLocationListener(this);
        // The LocationManager is kept for the provider checks, update requests and last-known
        // lookups below.
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        listeners = new ArrayList();
    }

    /**
     * Iterating a copy lets a listener add or remove itself during its callback on the same thread
     * without a ConcurrentModificationException. lastFix is set only after every listener has run.
     */
    private synchronized void notifyListeners(MyLocation fix) {
        final ArrayList copy = new ArrayList();
        copy.addAll(listeners);
        for (Iterator iter = copy.iterator(); iter.hasNext(); ) {
            final MyLocationListener l = (MyLocationListener) iter
                    .next();
            l.onLocationChanged(fix);
        }
        // A listener that calls getLastKnownLocation during its callback still sees the previous
        // fix.
        lastFix = fix;
    }

    /**
     * GPS是否启用
     */
    public final boolean isGpsEnabled() {
        // A device without a GPS provider reports false without asking whether the provider is
        // enabled.
        if (locationManager.getProvider(LocationManager.GPS_PROVIDER) == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 返回maxAgeMillis毫秒内最近的定位结果，没有时返回null。
     */
    public final MyLocation getLastKnownLocation(long maxAgeMillis) {
        // A cached fix is kept for up to maxAgeMillis. After that the network provider's last
        // location is tried.
        if (lastFix != null
                && !(System.currentTimeMillis() - lastFix.time > maxAgeMillis)) {
            // Example with maxAgeMillis 60000: a lastFix exactly 60000 ms old is still returned
            // here, because the test is strictly greater-than, while a network location exactly
            // 60000 ms old is dropped below.
            return lastFix;
        }
        final LocationManager lm = locationManager;
        final long now = System.currentTimeMillis();
        Location loc = null;
        // Without a network provider and with a stale or missing cache, the method ends up
        // returning null.
        if (lm.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
            loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // A location exactly maxAgeMillis old or older is dropped, and null is returned.
            if (loc != null && loc.getTime() + maxAgeMillis <= now) {
                loc = null;
            }
        }
        if (loc != null) {
            // The result is built fresh and is not stored in lastFix. Its time is now, not the
            // network fix's time.
            return new MyLocation(loc.getLongitude(), loc.getLatitude(),
                    loc.getAccuracy(),// 精度
                    loc.getSpeed(),// 速度
                    loc.getBearing());// 方位角
        }
        return null;
    }

    /**
     * 添加一个监听器，第一个监听器加入时启动定位
     */
    public final synchronized void addListener(MyLocationListener listener) {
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
            MyLocationListener listener) {
        // Removing an unknown listener changes nothing. Updates stop only when the last listener
        // leaves.
        if (!listeners.remove(listener)) {
            // remove(Object) drops only the first entry that matches by equals, so a listener
            // added twice keeps getting fixes until it is removed again.
            return;
        }
        if (listeners.size() == 0) {
            // Both sources stop together, and removeUpdates unregisters this object from the
            // system provider.
            baiduClient.stop();
            locationManager.removeUpdates(this);
            updating = false;
        }
    }

    @Override
    public final void onReceiveLocation(BDLocation loc) {
        // Baidu reports BD09. The inverse BD09 formula gives a GCJ-02 point p3. Subtracting the
        // offset wgs84ToGcj02 adds to p3 gives a one-step estimate of the uncorrected point.
        if (loc != null) {// 需要被坐标转换
            // valueOf range-checks the Baidu coordinates, so out-of-range input becomes the
            // 255,255 invalid point before the formula runs.
            final EarthPoint bp2 = EarthPoint.valueOf(loc.getLongitude(),
                    loc.getLatitude());
            // x_pi is pi scaled by 3000/180 and is used only inside the small sin and cos
            // corrections to z and theta.
            final double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
            final double x = bp2.lon - 0.0065;
            final double y = bp2.lat - 0.0060;
            final double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y
                    * x_pi);
            final double theta = Math.atan2(y, x) - 0.000003
                    * Math.cos(x * x_pi);
            final EarthPoint p3 = EarthPoint.valueOf(z * Math.cos(theta), z
                    * Math.sin(theta));

            final EarthPoint np3 = MarsConvert.wgs84ToGcj02(p3);// 它经过加密
            // p2即转换成真实地球坐标的点
            final double o1 = np3.lon - p3.lon;
            final double o2 = np3.lat - p3.lat;
            // Example: if the offset measured at p3 is +0.005 longitude and -0.002 latitude, p2
            // lies 0.005 west and 0.002 north of p3. The offset is taken at p3 rather than at the
            // unknown raw point.
            final EarthPoint p2 = EarthPoint.valueOf(p3.lon - o1,
                    p3.lat - o2);

            // Both the estimated raw point and the original BD09 point are stored, so getBdLon/Lat
            // never reconverts.
            notifyListeners(new MyLocation(p2.lon, p2.lat, bp2.lon, bp2.lat,
                    loc.getRadius(),// 精度
                    loc.getSpeed(),// 速度
                    loc.getDerect()));// 方位角
        }
    }

    /**
     * POI results are ignored; only location fixes reach the listeners.
     */
    @Override
    public final void onReceivePoi(BDLocation location) {
    }
}
