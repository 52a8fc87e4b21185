package com.tencent.spotmobwin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tencent.exmobwin.spot.SpotListener;

/**
 * Stand-in ad plugin, spot jar (type 2): the spot ad manager that the SDK loads by name. init
 * tells the SDK it is ready (message 1) and hands it the ad to show (message 2); showSpotAd opens
 * the SDK's spot host activity.
 */
public class SpotAdManager {

	static SpotListener listener = null;

	public static void init(Context context, String name, String version, Handler handler) {
		handler.sendEmptyMessage(1);
		Message msg = handler.obtainMessage(2);
		Bundle ad = new Bundle();
		ad.putString("text", "Spot ad for " + name + " " + version);
		msg.setData(ad);
		handler.sendMessage(msg);
	}

	public static void showSpotAd(Context context, Object spotListener) {
		listener = spotListener instanceof SpotListener ? (SpotListener) spotListener : null;
		Intent intent = new Intent(context, com.tencent.exmobwin.spot.SpotActivity.class);
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		if (listener != null) listener.onShowSpot();
	}

	public static void destroy() {
		listener = null;
	}
}
