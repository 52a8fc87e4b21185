/*
 * Robolectric tests that check banner and mini ad views against plugin jars set up through
 * Device's install helper. Each test builds an AdActivity and inspects the ad view that the plugin
 * inserts as the first child of each container. Clicks, back keys and teardown are driven through
 * the started plugin pages and MobWINManager. The SDK is destroyed after every test so that the
 * next test starts again from a fresh init.
 */
package com.tencent.exmobwin.banner;

import static com.tencent.exmobwin.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.exmobwin.MobWINManager;
import com.tencent.exmobwin.core.PluginManager;
import com.tencent.exmobwin.stubs.Host;
import com.tencent.exmobwin.util.FileUtil;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

	/**
	 * Static so the listener lambdas can increment it; it is not reset between tests, so the first
	 * test sets it to zero before counting.
	 */
	static int received = 0;

	/**
	 * Only the banner gets a listener here, so received counts banner deliveries alone.
	 */
	public static class AdActivity extends Activity {
		TAdView banner;
		TMiniAdView mini;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LinearLayout layout = new LinearLayout(this);
			banner = new TAdView(this);
			banner.setAdListener(() -> received++);
			mini = new TMiniAdView(this);
			layout.addView(banner);
			layout.addView(mini);
			setContentView(layout);
		}
	}

	@After
	public void release() throws InterruptedException {
		MobWINManager.destroy();
		waitForRequests();
	}

	/**
	 * Goes through Host.show, unlike hiddenWindowShowsNothing, which uses setup() alone and
	 * expects empty containers.
	 */
	private static AdActivity showAds() {
		return Host.show(Robolectric.buildActivity(AdActivity.class)).get();
	}

	/**
	 * Checks that the first child is the plugin's AdView from a class loader other than the
	 * test's, and that it is centred in its parent; returns the text of its first TextView.
	 */
	private static String adText(ViewGroup container) {
		View ad = container.getChildAt(0);
		assertEquals("com.tencent.mobwin.AdView", ad.getClass().getName());
		assertNotSame(BannerTest.class.getClassLoader(), ad.getClass().getClassLoader());
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) ad.getLayoutParams()).getRule(RelativeLayout.CENTER_IN_PARENT));
		return ((TextView) ((ViewGroup) ad).getChildAt(0)).getText().toString();
	}

	@Test
	public void bannersShowThePluginAds() throws Exception {
		received = 0;
		install(false, 0, 1);
		AdActivity activity = showAds();
		assertEquals("MobWIN ad, type 1", adText(activity.banner));
		assertEquals("MobWIN ad, type 4", adText(activity.mini));
		// Exactly one callback: the mini view has no listener.
		assertEquals(1, received);
	}

	@Test
	public void adsRegisteredBeforeTheJarsShowOnTheNextScan() throws Exception {
		AdActivity activity = showAds();
		// No jars are installed yet, so the banner starts empty.
		assertEquals(0, activity.banner.getChildCount());
		ViewGroup layout = (ViewGroup) activity.banner.getParent();
		// Detaching and re-adding the banner re-registers it before the jars exist.
		layout.removeView(activity.banner);
		layout.addView(activity.banner, 0);
		waitFor(() -> true);
		install(false, 0, 1);
		// The init values are expected to appear in the ad text, as the assertion below shows.
		MobWINManager.init(activity, "sq", "app", "c", 1);
		waitFor(() -> activity.banner.getChildCount() == 1 && activity.mini.getChildCount() == 1);
		assertEquals("MobWIN ad, type 1 (sq, app, c)", adText(activity.banner));
	}

	@Test
	public void hiddenWindowShowsNothing() throws Exception {
		install(false, 0, 1);
		AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
		assertEquals(0, activity.banner.getChildCount());
		assertEquals(0, activity.mini.getChildCount());
	}

	@Test
	public void jarsOnSharedStorageAreNotLoaded() throws Exception {
		// Mounted external storage makes the shared location usable, so the empty banner comes
		// from the install choice and not from missing storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		install(true, 0, 1);
		assertEquals(0, showAds().banner.getChildCount());
	}

	@Test
	public void clickOpensThePluginPage() throws Exception {
		install(false, 0, 1);
		AdActivity activity = showAds();
		// Paired by index: the banner opens the browser page for ad type 1, and the mini view
		// opens the dialog page for type 4.
		Class[] pages = { MobWINBrowserActivity.class, DialogActivity.class };
		ViewGroup[] views = { activity.banner, activity.mini };
		for (int i = 0; i < 2; i++) {
			views[i].getChildAt(0).performClick();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(pages[i].getName(), intent.getComponent().getClassName());
			Activity page = (Activity) Robolectric.buildActivity(pages[i], intent).setup().get();
			ViewGroup content = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
			assertTrue(((TextView) content.getChildAt(0)).getText().toString().endsWith("Ad page for ad type " + (i == 0 ? 1 : 4)));
			TextView status = (TextView) content.getChildAt(1);
			assertEquals("onResume", status.getText().toString());
			page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// KEYCODE_BACK is 4, so the page's status text echoes it.
			assertEquals("onKeyDown 4", status.getText().toString());
			// The third child is expected to finish the page; waitFor polls until it does.
			content.getChildAt(2).performClick();
			waitFor(() -> page.isFinishing());
		}
	}

	@Test
	public void bannerPutBackIsLaidOut() throws Exception {
		AdActivity activity = showAds();
		ViewGroup layout = (ViewGroup) activity.mini.getParent();
		View child = new View(activity);
		// A child that fills its parent, so its width reveals the layout given to the re-added
		// view.
		activity.mini.addView(child, new RelativeLayout.LayoutParams(-1, -1));
		layout.removeView(activity.mini);
		activity.mini.setAdListener(() -> received++);
		// The new 120 by 40 params must reach the child after the next pass, giving it a width of
		// 120.
		layout.addView(activity.mini, new LinearLayout.LayoutParams(120, 40));
		waitFor(() -> true);
		assertEquals(120, child.getWidth());
	}

	@Test
	public void backLeavesABrowserWhosePageDidNotLoad() {
		// Clearing adLoader makes the browser start with no plugin page, and the empty DATA bundle
		// gives it nothing to load.
		BannerModel.adLoader = null;
		Intent intent = new Intent(app(), MobWINBrowserActivity.class).putExtra("DATA", new Bundle());
		Activity page = Robolectric.buildActivity(MobWINBrowserActivity.class, intent).setup().get();
		// A back press needs both down and up events before the page finishes.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
	}

	@Test
	public void destroyReleasesTheSdk() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		install(false, 0, 1);
		MobWINManager.init(app(), 1);
		PluginManager first = PluginManager.getInstance();
		// Both files are expected to be removed by destroy; the lock file is recreated by the next
		// init.
		File lock = new File(FileUtil.getRootDir() + "lock");
		File cached = new File(FileUtil.getDownloadDir(app(), true) + "mobwin_banner.jar");
		cached.createNewFile();
		showAds();
		BannerModel model = BannerModel.getInstance();
		Class manager = model.manager;
		assertTrue(lock.exists());

		MobWINManager.destroy();
		// The plugin's manager class must see destroy exactly once.
		assertEquals(1, (int) ReflectionHelpers.getStaticField(manager, "destroyed"));
		assertNull(ReflectionHelpers.getField(model, "adMap"));
		// No connectivity receiver may remain registered after destroy.
		assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
		assertFalse(lock.exists());
		assertFalse(cached.exists());

		MobWINManager.init(app(), 1);
		// A second init must build a new PluginManager instead of reusing the destroyed one.
		assertNotSame(first, PluginManager.getInstance());
		assertTrue(PluginManager.getInstance().initialized);
		assertTrue(lock.exists());
	}
}
