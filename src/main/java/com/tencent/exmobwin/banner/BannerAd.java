/*
 * Holds one banner slot: the host context, the RelativeLayout the plugin's ad view is put into,
 * its ad type, two mutable flags and an optional listener, with no synchronization.
 */
package com.tencent.exmobwin.banner;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * 一个横幅广告位：容器视图、广告类型及其显示状态
 */
class BannerAd {

	private final Context context;
	private final RelativeLayout container;
	private final int adType;
	/**
	 * Both flags start false and change only through their setters, which are package-visible.
	 */
	private boolean registered = false;
	private boolean windowVisible = false;
	/**
	 * Null until a host sets one, so readers must allow for null.
	 */
	private AdListener adListener = null;

	BannerAd(Context context, RelativeLayout container, int adType) {
		this.context = context;
		this.container = container;
		this.adType = adType;
	}

	Context getContext() {
		return context;
	}

	RelativeLayout getContainer() {
		return container;
	}

	int getAdType() {
		return adType;
	}

	boolean isRegistered() {
		return registered;
	}

	void setRegistered(boolean registered) {
		this.registered = registered;
	}

	boolean isWindowVisible() {
		return windowVisible;
	}

	void setWindowVisible(boolean windowVisible) {
		this.windowVisible = windowVisible;
	}

	AdListener getAdListener() {
		return adListener;
	}

	void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}
}
