package com.tencent.spotmobwin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.tencent.mobwin.Page;

/**
 * Stand-in ad plugin, spot jar: the spot page that the SDK's spot host activity shows, with the
 * ad that came with message 2. Its close tells the listener and sends message 3.
 */
public class SpotActivity {

	private Page page;

	public void setParams(Activity activity, Handler handler, Bundle extras) {
		page = new Page(activity, handler, extras == null ? "Spot ad" : extras.getString("text"));
		page.onClose = new Runnable() {
			public void run() {
				if (SpotAdManager.listener != null) SpotAdManager.listener.onCloseSpot();
			}
		};
	}

	public void onCreate(Bundle savedInstanceState) { page.show(); }

	public void onResume() { page.note("onResume"); }

	public void onDestroy() { page.note("onDestroy"); }

	public void onSaveInstanceState(Bundle outState) { page.note("onSaveInstanceState"); }

	public void onConfigurationChanged(Configuration config) { page.note("onConfigurationChanged"); }

	public void onActivityResult(int requestCode, int resultCode, Intent data) { page.note("onActivityResult " + requestCode); }

	public void onKeyDown(int keyCode, KeyEvent event) { page.note("onKeyDown " + keyCode); }

	public void onKeyUp(int keyCode, KeyEvent event) { page.note("onKeyUp " + keyCode); }
}
