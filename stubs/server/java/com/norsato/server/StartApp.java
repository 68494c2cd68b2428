package com.norsato.server;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): Robolectric stands in for Android. It starts the server stand-in, starts
 * the manifest's launcher activity as Android would, follows the screens it opens (leaving one that
 * waits for the user with the back key) until the main tabs show, prints the texts the screen shows and writes target/start.png.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Server.start();
		prepareHost();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Robolectric.buildActivity(launcherClass(launch), launch).setup().get();
		for (int i = 0; i < 10 && !screen.getClass().getSimpleName().equals("MainActivity"); i++) {
			Intent next = waitForNext(screen);
			if (next == null) {
				// A screen that waits for the user (the introduction): leave it with the back key.
				screen.onBackPressed();
				next = waitForNext(screen);
			}
			if (next == null) {
				break;
			}
			System.out.println("start: " + screen.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		settle();
		View root = screen.getWindow().getDecorView();
		System.out.println("screen: " + screen.getClass().getSimpleName());
		printTexts(root, "  ");
		File png = new File("target/start.png");
		png.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	/**
	 * LocalActivityManager (the tab host of MainActivity) starts a tab through ActivityThread, which
	 * on SDK 35 first asks the system whether the intent is an SDK-sandbox activity; Robolectric's
	 * host can't answer that. A device without that feature never asks, so the feature is switched
	 * off here (com.android.sdksandbox.flags.Flags#sandboxActivitySdkBasedContext).
	 */
	public static void prepareHost() throws Exception {
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
		Class<?> featureFlags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		Object fake = Class.forName("com.android.sdksandbox.flags.FakeFeatureFlagsImpl").getConstructor(featureFlags)
				.newInstance(Class.forName("com.android.sdksandbox.flags.FeatureFlagsImpl").newInstance());
		fake.getClass().getMethod("setFlag", String.class, boolean.class)
				.invoke(fake, flags.getField("FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT").get(null), false);
		java.lang.reflect.Field f = flags.getDeclaredField("FEATURE_FLAGS");
		f.setAccessible(true);
		f.set(null, fake);
	}

	static Class<? extends Activity> launcherClass(Intent launch) throws ClassNotFoundException {
		return Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
	}

	/** Lets the screen's threads and the main looper run until it starts another screen (10 s at most). */
	static Intent waitForNext(Activity screen) throws InterruptedException {
		// Unlike Android, which keeps a screen open until something starts the next one, this loop
		// gives up and returns null once its rounds run out.
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * Lets the screen's threads run for 2 s while the main looper's clock goes on 30 s, so that a
	 * location search without a fix gives up (after 20 s) and the screen loads what follows it.
	 */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			// Each round moves the main looper's clock 1.5 s but sleeps only 0.1 s, so delayed
			// messages run far sooner than on a device, where the looper follows real time.
			ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
	}

	static void printTexts(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i), indent);
			}
		}
	}
}
