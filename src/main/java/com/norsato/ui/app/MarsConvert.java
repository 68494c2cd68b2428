/*
 * Converts points among the WGS84, GCJ-02 and BD-09 coordinate systems, with static methods that
 * chain through GCJ-02. BD-09 to WGS84 goes BD-09→GCJ-02→WGS84, and WGS84 to BD-09 takes the
 * reverse path. The WGS84↔GCJ-02 step adds an offset built from two polynomial-and-sine series,
 * and only inside a latitude/longitude rectangle. The GCJ-02↔BD-09 step shifts the point and
 * perturbs it in polar form.
 */
package com.norsato.ui.app;

import static java.lang.Math.*;

import com.norsato.gis.EarthPoint;

/**
 * 进行高德地图（火星坐标）与百度地图（Baidu坐标）和 WGS84 地图坐标进行进行转换
 */
public class MarsConvert {
	
	private static final double A = 6378245.0;  // 长轴
	private static final double EE = 0.00669342162296594323; //偏心率平方, (a^2-b^2)/a^2
	private static final double X_PI = 3.14159265358979324 * 3000.0 / 180.0;

	public static EarthPoint bd09ToWgs84(EarthPoint bd09){
		EarthPoint gcj02 = bd09ToGcj02(bd09);
		return gcj02ToWgs84(gcj02);
	}
	
	public static EarthPoint bd09ToGcj02(EarthPoint bd09){
        // Removes the fixed offset first, then undoes the small radius and angle perturbations
        // that Gcj02ToBaidu09 adds. Here the perturbations are evaluated at the shifted point
        // rather than the GCJ-02 point, so the two directions invert each other only
        // approximately.
        double x =  bd09.lon-0.0065, y =  bd09.lat-0.006;
        double z = sqrt(x * x + y * y) - 0.00002 * sin(y * X_PI);
        double theta = atan2(y, x) - 0.000003 * cos(x * X_PI);
        double gg_lon = z * cos(theta);
        double gg_lat = z * sin(theta);
        return EarthPoint.valueOf(gg_lon, gg_lat);
    }
    
	public static EarthPoint gcj02ToWgs84(EarthPoint gcj02){
        // Inverts in one step: the forward offset is measured at the GCJ-02 point itself and then
        // subtracted, which approximates the offset at the unknown WGS84 point. Outside the
        // rectangle the offset is zero, so the coordinates come back unchanged.
        EarthPoint gps = wgs84ToGcj02(gcj02);
        double dl = gps.lon - gcj02.lon;
        double dt = gps.lat - gcj02.lat;
        return EarthPoint.valueOf(gcj02.lon - dl, gcj02.lat - dt);
    }
    
	public static EarthPoint wgs84ToGcj02(EarthPoint wgs84){
		EarthPoint gcj02 = wgs84;
		// A point outside the rectangle is returned as the same object, unshifted.
		if (!outOfChina(wgs84.lat,wgs84.lon)) {
            // Both series take the point relative to longitude 105 and latitude 35.
            double dLat = transformLat(wgs84.lon - 105.0, wgs84.lat - 35.0);
            double dLng = transformLon(wgs84.lon - 105.0, wgs84.lat - 35.0);
            // magic is 1 − EE·sin²(lat), which is 1 at the equator. The latitude series is divided
            // by the meridian radius A(1−EE)/magic^1.5, and the longitude series by the parallel
            // radius A/√magic·cos(lat), each times π/180, to turn them into degrees.
            double radLat = wgs84.lat / 180.0 * PI;
            double magic = sin(radLat);
            magic = 1 - EE * magic * magic;
            double sqrtMagic = sqrt(magic);
            dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
            dLng = (dLng * 180.0) / (A / sqrtMagic * cos(radLat) * PI);
            double mgLat = wgs84.lat + dLat;
            double mgLon = wgs84.lon + dLng;
            gcj02 = EarthPoint.valueOf(mgLon, mgLat);
        }
        return gcj02;
    }
    
    /**
     * 判断是否在中国区内
     * @param lon
     * 经度 WGS84
     * @param lat
     * 纬度 WGS84
     */
	public static boolean outOfChina(double lat, double lon) {
		// A plain rectangle test: for example, lon 150 or lat 60 counts as outside. Note that the
		// parameters come latitude first.
		if (lon < 72.004 || lon > 137.8347)  return true;
        if (lat < 0.8293 || lat > 55.8271)  return true;
        return false;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x));
		ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0;
		ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x));
		ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0;
		ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0;
		return ret;
	}
	
	public static EarthPoint wgs84ToBaidu09(EarthPoint wgs84){
		EarthPoint gcj02 = wgs84ToGcj02(wgs84);
		return Gcj02ToBaidu09(gcj02);
	}
	
	/**
    z = sqrt(gg_lon * gg_lon + gg_lat * gg_lat) + 0.00002 * sin(gg_lat * x_pi)
    θ = atan2(gg_lat, gg_lon) + 0.000003 * cos(gg_lon * x_pi)
    Bd_lon = z * cos(θ) + 0.0065
    Bd_lat = z * sin(θ) + 0.006
	 */
	public static EarthPoint Gcj02ToBaidu09(EarthPoint gcj02){
        double x = gcj02.lon, y = gcj02.lat;
        double z = sqrt(x * x + y * y) + 0.00002 * sin(y * X_PI);
        double theta = atan2(y, x) + 0.000003 * cos(x * X_PI);
        double bd_lon = z * cos(theta) + 0.0065;
        double bd_lat = z * sin(theta) + 0.006;
        return EarthPoint.valueOf(bd_lon, bd_lat);
    }
	
}
