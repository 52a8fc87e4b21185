/*
 * Pair of callbacks the spot plugin fires when its ad opens and when it closes.
 */
package com.tencent.exmobwin.spot;

/**
 * 插屏广告监听器，由插屏插件回调
 */
public interface SpotListener {

	void onShowSpot();

	void onCloseSpot();
}
