/*
 * Follows the launcher intent the way a phone would. Each activity is launched through AppFlow,
 * and the next intent it started is taken from its shadow, until an activity starts nothing. The
 * last activity's decor view is drawn into a bitmap and written out as a PNG; NATIVE graphics mode
 * is what makes that drawing produce real pixels. Nothing is asserted, so the run fails only if a
 * launch or the file write throws.
 */
package com.obnetra.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher would (`mvn -q test -Dtest=StartApp`): resolves the launcher intent,
 * starts it, follows every activity it starts in turn and writes target/start.png of the screen it ends on.
 * The service stand-in (stubs/server) is up before the app starts.
 * Not a test: a plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.reset();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = null;
		// The loop ends at the first activity that starts nothing; only the first intent each
		// activity started is followed.
		while (intent != null) {
			System.out.println("start: " + intent.getComponent().getClassName());
			activity = AppFlow.launch(intent);
			intent = shadowOf(activity).getNextStartedActivity();
		}
		View v = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the final activity's window must have
		// been laid out.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File png = new File("target/start.png");
		try (FileOutputStream o = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("wrote " + png.getAbsolutePath() + " of " + activity.getClass().getName());
	}
}
