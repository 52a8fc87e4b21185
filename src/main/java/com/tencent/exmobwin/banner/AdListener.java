/*
 * Single-method callback; hosts may pass a lambda, as the banner test does to count calls.
 */
package com.tencent.exmobwin.banner;

/**
 * 广告监听器，插件的广告视图在广告展示时回调
 */
public interface AdListener {

	void onReceiveAd();
}
