package com.tencent.exmobwin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tencent.exmobwin.core.PluginNames;
import com.tencent.exmobwin.stubs.Host;
import com.tencent.exmobwin.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The application, the device's network, installed plugin jars, and waiting while the main looper runs. */
public class Device {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void network(boolean connected) {
		Host.network(app(), connected);
	}

	/** Puts the stand-in plugin jars of these types in the SDK's plugin folder, as finished downloads, or on the SD card's shared folder. */
	public static void install(boolean shared, int... types) throws IOException {
		File dir = new File(shared ? FileUtil.getRootDir() + "plugin/" : FileUtil.getPluginDir(app(), false));
		dir.mkdirs();
		for (int type : types) {
			String name = PluginNames.names.get(type) + ".jar";
			Files.copy(new File(System.getProperty("plugin.jars"), name).toPath(), new File(dir, name).toPath());
		}
	}

	/** Waits until no request of the SDK is under way or still being built by a plugin check, so that none reaches the next test's server. 等待请求结束 */
	public static void waitForRequests() throws InterruptedException {
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream()
				.noneMatch(thread -> thread.getKey().getClass().getName().equals("com.tencent.exmobwin.http.HttpThread")
						|| Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals("com.tencent.exmobwin.core.PluginCheckTask"))));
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
