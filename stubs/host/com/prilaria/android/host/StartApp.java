/*
 * Host launcher, not part of the app: starts the app in Robolectric as a device would, from the
 * manifest's launcher activity with its Application, lets the splash hand over, prints the activity
 * reached and saves a screenshot of it to target/start.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.prilaria.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.prilaria.android.baseapp.BaseApplication;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Makes the run a fresh install: BaseApplication keeps the first instance it sees in a static,
	 * which would outlive a test's Application in the same sandbox.
	 */
	public static void newInstall() throws Exception {
		Field instance = BaseApplication.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Starts the launcher activity and follows the activities it starts. */
	public static Activity launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		return follow(intent, 20000);
	}

	/**
	 * Runs the activity of an intent and waits up to waitMillis for it to start another (the splash
	 * does so once the app is initialized), then follows the activities started in turn.
	 */
	public static Activity follow(Intent intent, long waitMillis) throws Exception {
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		long end = System.currentTimeMillis() + waitMillis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				return follow(next, 0);
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return activity;
	}

	public static void screenshot(Activity activity, String file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		screenshot(activity, "target/start.png");
		System.out.println("Activity reached: " + activity.getClass().getName() + " (screenshot: target/start.png)");
	}
}
