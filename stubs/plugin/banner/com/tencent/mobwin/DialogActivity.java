/*
 * setParams must come before onCreate, which shows its Page; each other host call only relabels
 * the page's status line.
 */
package com.tencent.mobwin;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

/**
 * Stand-in ad plugin, banner jar: the page that the SDK's DialogActivity hosts.
 */
public class DialogActivity {

	private Page page;

	public void setParams(Bundle data, Activity activity, Handler handler, String adType) {
		page = new Page(activity, handler, "Dialog: " + data.getString("text"));
	}

	public void onCreate(Bundle savedInstanceState) { page.show(); }

	public void onStart() { page.note("onStart"); }

	public void onRestart() { page.note("onRestart"); }

	public void onResume() { page.note("onResume"); }

	public void onPause() { page.note("onPause"); }

	public void onStop() { page.note("onStop"); }

	public void onDestroy() { page.note("onDestroy"); }

	public void onConfigurationChanged(Configuration config) { page.note("onConfigurationChanged"); }

	public void onSaveInstanceState(Bundle outState) { page.note("onSaveInstanceState"); }

	public void onKeyDown(int keyCode, KeyEvent event) { page.note("onKeyDown " + keyCode); }

	public void onKeyUp(int keyCode, KeyEvent event) { page.note("onKeyUp " + keyCode); }
}
