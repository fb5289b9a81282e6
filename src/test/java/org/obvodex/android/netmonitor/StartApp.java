package org.obvodex.android.netmonitor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric hosts the app. This does the system's part only: it starts
 * MonitorService and makes it bindable, launches the launcher activity, lets the main looper run,
 * and writes a screenshot of the screen. Not part of the tests: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws IOException {
		// The service is started first so the activity finds it bindable when it launches.
		TestHost.startService();
		final NetMonitorMain main = Robolectric.buildActivity(NetMonitorMain.class).setup().get();
		TestHost.settle();

		final View screen = main.getWindow().getDecorView();
		// The decor view has its size only after setup and settle. The NATIVE graphics mode is
		// what makes draw produce real pixels.
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory of the test run.
		final File png = new File("target/start-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot of the start screen: " + png);
		// This class has no @After method, so it cleans up here itself.
		TestHost.cleanUp();
	}
}
