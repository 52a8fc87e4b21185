package com.tencent.mobwin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.tencent.exmobwin.banner.AdListener;
import com.tencent.exmobwin.banner.DialogActivity;
import com.tencent.exmobwin.banner.MobWINBrowserActivity;

/**
 * Stand-in ad plugin, banner jar (type 1): the ad view that the SDK loads by name. It shows one
 * text line naming the ad type (and the app's ids when given); a click opens the SDK's browser
 * page for ad type 1 and its dialog page for ad type 4.
 */
public class AdView extends RelativeLayout {

	private final int adType;

	public AdView(Context context, int adType) {
		this(context, null, null, null, adType);
	}

	public AdView(Context context, String sqid, String appid, String cid, int adType) {
		super(context);
		this.adType = adType;
		String text = "MobWIN ad, type " + adType;
		if (sqid != null || appid != null || cid != null) {
			text += " (" + sqid + ", " + appid + ", " + cid + ")";
		}
		addView(Page.label(context, text));
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				open();
			}
		});
	}

	private void open() {
		Class page = adType == 4 ? DialogActivity.class : MobWINBrowserActivity.class;
		Bundle data = new Bundle();
		data.putString("text", "Ad page for ad type " + adType);
		Intent intent = new Intent(getContext(), page);
		intent.putExtra("EFFECTIVE_TYPE", String.valueOf(adType));
		intent.putExtra("DATA", data);
		getContext().startActivity(intent);
	}

	// The ad is already shown when the SDK hands the listener over
	public void setAdListener(Object listener) {
		if (listener instanceof AdListener) {
			((AdListener) listener).onReceiveAd();
		}
	}
}
