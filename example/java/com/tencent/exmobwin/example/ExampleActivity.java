package com.tencent.exmobwin.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tencent.exmobwin.MobWINManager;
import com.tencent.exmobwin.banner.TAdView;
import com.tencent.exmobwin.banner.TMiniAdView;
import com.tencent.exmobwin.spot.SpotModel;

/**
 * The example app: starts the SDK, shows a banner, a mini banner and a button that shows a spot
 * ad, and releases the SDK when it closes.
 */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobWINManager.init(this, 1, 2);
		SpotModel.getInstance().init(this, "ExampleApp", "1.0", null);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(new TAdView(this));
		layout.addView(new TMiniAdView(this));
		Button spot = new Button(this);
		spot.setText("Show spot");
		spot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SpotModel.getInstance().show(ExampleActivity.this, null);
			}
		});
		layout.addView(spot);
		setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		MobWINManager.destroy();
		super.onDestroy();
	}
}
