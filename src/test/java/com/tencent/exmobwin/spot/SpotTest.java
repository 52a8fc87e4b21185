/*
 * Tests the spot-ad flow under Robolectric: SpotModel loads the spot plugin, receives the plugin's
 * ad through its handler into extras, shows it through SpotActivity and reports show and close to
 * a SpotListener. Fixtures come from the statically imported Device helpers (network, app,
 * install, waitFor, waitForRequests) and the PluginServer stub. After each test the SDK is
 * destroyed and waitForRequests runs before the next test.
 */
package com.tencent.exmobwin.spot;

import static com.tencent.exmobwin.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.exmobwin.MobWINManager;
import com.tencent.exmobwin.core.PluginNames;
import com.tencent.exmobwin.stubs.PluginServer;
import com.tencent.exmobwin.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpotTest {

	/**
	 * Records listener callbacks in the order they arrive, so the tests can compare the exact
	 * sequence.
	 */
	private final List calls = new ArrayList();
	private final SpotListener listener = new SpotListener() {
		public void onShowSpot() {
			calls.add("show");
		}

		public void onCloseSpot() {
			calls.add("close");
		}
	};

	@After
	public void release() throws InterruptedException {
		MobWINManager.destroy();
		waitForRequests();
	}

	@Test
	public void initFetchesTheSpotJarForAnAppThatAskedBefore() throws Exception {
		PluginServer server = PluginServer.start();
		try {
			network(true);
			// SpotModel.init runs before MobWINManager.init, so the first update check already
			// lists the spot type 2 next to 0 and 1: "check 1 [0, 1, 2]" means the server found
			// all three jars out of date.
			SpotModel.getInstance().init(app(), "app", "1.0", null);
			MobWINManager.init(app(), 1, 2);
			// The download report follows the jar fetches, so once it is logged the check line is
			// already at index 0.
			waitFor(() -> server.log.contains("report"));
			assertEquals("check 1 [0, 1, 2]", server.log.get(0));
			waitFor(() -> SpotModel.getInstance().extras != null);
			assertEquals("Spot ad for app 1.0", SpotModel.getInstance().extras.getString("text"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void showOpensThePluginPage() throws Exception {
		install(false, 0, 2);
		Activity activity = Robolectric.setupActivity(Activity.class);
		SpotModel.getInstance().init(activity, "app", "1.0", null);
		// The plugin sends the ad in its message 2, so non-null extras means the spot plugin's
		// init has run.
		waitFor(() -> SpotModel.getInstance().extras != null);
		SpotModel.getInstance().show(activity, listener);
		assertEquals(List.of("show"), calls);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Starts SpotActivity with the intent that show produced; the plugin page is the first
		// child of the content view, holding the ad text, the status line and the close button, in
		// that order.
		Activity host = Robolectric.buildActivity(SpotActivity.class, intent).setup().get();
		ViewGroup page = (ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Spot ad for app 1.0", ((TextView) page.getChildAt(0)).getText().toString());
		TextView status = (TextView) page.getChildAt(1);
		assertEquals("onResume", status.getText().toString());
		// KEYCODE_BACK is 4, so the status line must read "onKeyUp 4".
		host.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("onKeyUp 4", status.getText().toString());
		// The close button calls onCloseSpot and sends message 3, after which the host activity
		// finishes.
		page.getChildAt(2).performClick();
		waitFor(() -> host.isFinishing());
		assertEquals(List.of("show", "close"), calls);

		// destroy releases the spot plugin: nothing shows until the app loads it again
		MobWINManager.destroy();
		SpotModel.getInstance().show(activity, listener);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void showBeforeTheJarDoesNothing() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		SpotModel.getInstance().init(activity, "app", "1.0", null);
		// This test installs no jar, so show must neither start an activity nor call the listener.
		SpotModel.getInstance().show(activity, listener);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(calls.isEmpty());
	}

	@Test
	public void initFailedOnABrokenJarIsTriedAgainOnTheNextLoad() throws Exception {
		install(false, 0);
		File spot = new File(FileUtil.getPluginDir(app(), false), PluginNames.names.get(2) + ".jar");
		// Puts the baseline jar under the spot jar's name, so the spot init runs against a jar
		// that lacks the spot classes.
		Files.copy(new File(System.getProperty("plugin.jars"), "mobwin_base.jar").toPath(), spot.toPath());
		SpotModel.getInstance().init(app(), "app", "1.0", null);
		spot.delete();
		install(false, 2);
		// The broken file has been replaced by the real spot jar, so load must retry the spot
		// init, and extras then arrive.
		SpotModel.getInstance().load();
		waitFor(() -> SpotModel.getInstance().extras != null);
	}
}
