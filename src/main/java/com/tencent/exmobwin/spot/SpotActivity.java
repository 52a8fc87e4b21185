/*
 * Host activity for spot ads. Each lifecycle, configuration, activity result and key callback is
 * passed to the SpotModel singleton, so the plugin's page runs inside this activity. onCreate
 * hands the activity itself and the saved state to launchActivity.
 */
package com.tencent.exmobwin.spot;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * 插屏广告的宿主Activity，把生命周期和按键转给插件的页面
 */
public class SpotActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SpotModel.getInstance().launchActivity(savedInstanceState, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Called after super, so the activity is already resumed when the model runs.
		SpotModel.getInstance().onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The model writes into outState before super saves the framework's view state.
		SpotModel.getInstance().onSaveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SpotModel.getInstance().onConfigChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SpotModel.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The return value always comes from super, so the model sees every key but cannot consume
		// it; default handling such as back still runs.
		SpotModel.getInstance().onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		SpotModel.getInstance().onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The model is told before super tears the activity down.
		SpotModel.getInstance().onDestroy();
		super.onDestroy();
	}
}
