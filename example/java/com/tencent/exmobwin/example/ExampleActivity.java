package com.tencent.exmobwin.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.tencent.exmobwin.MobWINManager;
import com.tencent.exmobwin.banner.TAdView;
import com.tencent.exmobwin.banner.TMiniAdView;

/**
 * The example app: starts the SDK, shows a banner and a mini banner, and releases the SDK when
 * it closes.
 */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobWINManager.init(this, 1, 2);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(new TAdView(this));
		layout.addView(new TMiniAdView(this));
		setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		MobWINManager.destroy();
		super.onDestroy();
	}
}
