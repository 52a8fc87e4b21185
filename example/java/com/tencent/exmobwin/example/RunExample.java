package com.tencent.exmobwin.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.exmobwin.stubs.Host;
import com.tencent.exmobwin.stubs.PluginServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example app under Robolectric (mvn -q test -Dtest=RunExample): the stand-in plugin
 * server, a connected Wi-Fi network, the example activity; waits until the plugin's ads stand in
 * both banners (60 seconds at most) and prints the screen, one view a line.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		PluginServer server = PluginServer.start();
		try {
			Host.network(RuntimeEnvironment.getApplication(), true);
			ActivityController<ExampleActivity> controller = Host.show(Robolectric.buildActivity(ExampleActivity.class));
			ViewGroup screen = (ViewGroup) controller.get().findViewById(android.R.id.content);
			long end = System.currentTimeMillis() + 60000;
			while (countAds(screen) < 2 && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			print(screen, "");
			controller.pause().stop().destroy();
		} finally {
			server.stop();
		}
	}

	private static int countAds(View view) {
		int n = view.getClass().getName().equals("com.tencent.mobwin.AdView") ? 1 : 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				n += countAds(((ViewGroup) view).getChildAt(i));
			}
		}
		return n;
	}

	private static void print(View view, String indent) {
		String text = view instanceof TextView ? ": " + ((TextView) view).getText() : "";
		System.out.println(indent + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
