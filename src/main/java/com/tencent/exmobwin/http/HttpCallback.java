/*
 * Receives the new availability from ApnInfo each time a connectivity broadcast arrives.
 */
package com.tencent.exmobwin.http;

/**
 * 网络状态变化的回调
 */
public interface HttpCallback {

	void onNetworkChanged(boolean isAvailable);
}
