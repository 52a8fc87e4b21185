package com.tencent.exmobwin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tencent.exmobwin.stubs.Host;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The application, the device's network, and waiting while the main looper runs. */
public class Device {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void network(boolean connected) {
		Host.network(app(), connected);
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
