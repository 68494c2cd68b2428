/*
 * Shows the around screen's my-location overlay following a fixed device location and a compass
 * reading, and checks that pausing stops the compass updates. A fake orientation sensor is added
 * before the activity is built, and positions come from Screens.locateAt.
 */
package com.norsato.chezhang.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.ViewGroup;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.norsato.chezhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * 周边页（地图替身上）：设备的位置（百度坐标）和罗盘朝向显示为“我的位置”；离开页面后不再听定位和罗盘。
 */
@RunWith(RobolectricTestRunner.class)
public class AroundActivityTest {

	@Test
	public void myLocationAndHeadingOnTheMap() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is added before setup so the activity finds a compass to register
		// with.
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(compass);
		ActivityController<AroundActivity> c = Robolectric.buildActivity(AroundActivity.class).setup();
		AroundActivity a = c.get();
		assertEquals("周边站点", OrderActivityTest.title(a));
		// The map is the first child of boxContent, and its first overlay is the my-location
		// layer.
		MapView map = (MapView) ((ViewGroup) a.findViewById(R.id.boxContent)).getChildAt(0);
		MyLocationOverlay me = (MyLocationOverlay) map.getOverlays().get(0);

		Screens.locateAt(113.2590, 23.1500);
		Screens.waitFor(() -> me.getMyLocation() != null);
		// 百度坐标在广州比WGS-84偏东北约千分之几度
		assertEquals(23.1500, me.getMyLocation().latitude, 0.01);
		assertEquals(113.2590, me.getMyLocation().longitude, 0.02);
		// The converted longitude must be strictly greater than the input, which shows the point
		// went through conversion.
		assertTrue(me.getMyLocation().longitude > 113.2590);
		// Before any compass event, the overlay's direction is -1.
		assertEquals(-1, me.getMyLocation().direction, 0);

		// The first orientation value, 90, is the heading and becomes the overlay's direction.
		SensorEvent heading = SensorEventBuilder.newBuilder(compass, new float[] { 90, 0, 0 }).build();
		shadowOf(sensors).sendSensorEventToListeners(heading, compass);
		assertEquals(90, me.getMyLocation().direction, 0);

		c.pause();
		// After pause, the activity must no longer be registered as a listener with the sensor
		// manager.
		assertFalse(shadowOf(sensors).hasListener(a));
	}
}
