/*
 * Shows the user's position and heading on a map view added to the content box. onCreate builds
 * the map manager, map view and location overlay. onResume registers the orientation sensor and
 * location listener, and onPause unregisters them. destroyMap releases the map on pause when
 * finishing, or in onDestroy, and nulls the fields, so a repeat call does nothing and every
 * callback skips its work once mapView is null. Location fixes and heading changes both go to
 * refreshLocation, which combines lastLocation and lastDirection into overlay data.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.norsato.chezhang.R;
import com.norsato.location.MyLocation;
import com.norsato.location.MyLocationListener;
import com.norsato.location.MyLocationProvider;

import java.util.List;

public class AroundActivity extends FragmentBaseActivity implements
		SensorEventListener, View.OnClickListener, MKGeneralListener,
		MyLocationListener {
	private LayoutInflater layoutInflater;
	private ViewGroup contentBox;

	// 传感器
	private SensorManager sensorManager;
	// 定位
	private MyLocationProvider locationProvider;
	private MyLocation lastLocation;
	// 地图
	private MapView mapView;
	private MyLocationOverlay locationOverlay;
	private BMapManager mapManager;
	/**
	 * -1 means no heading reading yet; that value goes to the overlay until the sensor reports.
	 */
	private float lastDirection = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around);
		initHeader("周边站点", true);
		layoutInflater = getLayoutInflater();
		locationProvider = getBuyApplication().getLocationProvider();
		contentBox = (ViewGroup) findViewById(R.id.boxContent);
		// 地图（内容框中）显示我的位置和朝向：原来从未建立，各处的 mapView != null 使页面什么也不做
		mapManager = new BMapManager(this);
		// This activity is the general listener, so network and permission callbacks arrive in
		// onGetNetworkState and onGetPermissionState.
		mapManager.init("YOUR_BAIDU_MAP_KEY", this);
		mapView = new MapView(this);
		contentBox.addView(mapView);
		locationOverlay = new MyLocationOverlay(mapView);
		mapView.getOverlays().add(locationOverlay);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumeMap();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseMap();
	}

	@Override
	public void onClick(View view) {
		view.getId();
	}

	@Override
	public void onLocationChanged(MyLocation location) {
		// A fix is taken when there is none yet, when the last taken one is at least 30000 ms old,
		// or when its accuracy value is no larger. With the last fix at 20 and 10 s old, a fix at
		// 35 is ignored and one at 15 is taken.
		if (mapView != null
				&& (lastLocation == null
						|| ((System.currentTimeMillis() - lastLocation.time) >= (1000l * 30)) || location.accuracy <= lastLocation.accuracy)) {
			lastLocation = location;
			refreshLocation(location);
		}
	}

	private void refreshLocation(MyLocation location) {
		LocationData locData = new LocationData();
		locData.latitude = location.getBdLat();
		locData.longitude = location.getBdLon();
		locData.accuracy = location.accuracy;
		// The heading comes from the last sensor reading, not from the location fix.
		locData.direction = lastDirection;
		locationOverlay.setData(locData);
		mapView.refresh();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the data back only for request 1 with RESULT_OK.
		if (1 == requestCode && RESULT_OK == resultCode) {
			setResults(RESULT_OK, data);
		}
	}

	@Override
	public void onGetNetworkState(int state) {
		// The state value is ignored; every call pushes error code 1.
		getBuyApplication().getErrorHandler().pushError(1);
	}

	@Override
	public void onGetPermissionState(int state) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyMap();
	}

	private void resumeMap() {
		if (mapView != null) {
			mapView.onResume();
			List<Sensor> sensors = sensorManager
					.getSensorList(Sensor.TYPE_ORIENTATION);
			// Only the first orientation sensor is registered; with none, the heading keeps its
			// last value.
			if (sensors != null && sensors.size() > 0) {
				sensorManager.registerListener(this, sensors.get(0),
						SensorManager.SENSOR_DELAY_NORMAL);
			}
			locationProvider.addListener(this);
		}
	}

	private void pauseMap() {
		if (mapView != null) {
			mapView.onPause();
			sensorManager.unregisterListener(this);
			locationProvider.removeListener(this);
			// Releases the map here when finishing, so the call from onDestroy finds null fields
			// and does nothing.
			if (isFinishing()) {
				destroyMap();
			}
		}
	}

	private void destroyMap() {
		if (mapView != null) {
			mapView.destroy();
			mapView = null;
		}
		if (mapManager != null) {
			mapManager.destroy();
			mapManager = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mapView != null) {
			float direction = event.values[0];
			// Refreshes only when the heading moves by more than 5; the cast truncates, so 10.0 to
			// 15.9 gives 5 and no refresh, while 10.0 to 16.2 gives 6. Crossing north, as from 359
			// to 1, also counts as a large change.
			if (-1 == lastDirection || Math.abs((int) (lastDirection - direction)) > 5) {
				lastDirection = event.values[SensorManager.DATA_X];
				// Local copy, so the null check and the refresh use the same fix.
				MyLocation lfix = lastLocation;
				if (lfix != null) {
					refreshLocation(lfix);
				}
			}
		}
	}
}
