/*
 * Reads the system brightness mode and level through Settings.System, and sets a brightness
 * override on a single activity window. Writing changes only that window's attributes, so the
 * system setting itself stays as it was.
 */
package com.norsato.ui.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.WindowManager;

public final class BrightnessUtils{

	/**
	 * @return true if auto brightness is on
	 */
	public static boolean isAutoBrightness(ContentResolver cr){
		// Stays false when the mode setting does not exist.
		boolean automicBrightness = false;
		try {
			automicBrightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		}
		catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return automicBrightness;
	}

	/**
	 * @return the system screen brightness setting, or 0 if it cannot be read
	 */
	public static int getScreenBrightness(Activity activity){
		ContentResolver resolver = activity.getContentResolver();
		int nowBrightnessValue = 0;
		try {
			nowBrightnessValue = android.provider.Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);        
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nowBrightnessValue;
	}
	
	/**
	 * @param value from 0 to 255
	 */
	public static void setScreenBrightness(Activity activity, int value){
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Scales 0..255 to the 0..1 range the window attribute uses; for example, 128 gives about
		// 0.502.
		lp.screenBrightness = Float.valueOf(value) * (1f / 255f);
		activity.getWindow().setAttributes(lp);
	}
}
