/*
 * Handler that finishes the given activity when a message with what equal to 3 arrives; any other
 * message is ignored.
 */
package com.tencent.exmobwin.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * 插件页面的消息处理：收到关闭消息时结束宿主Activity
 */
class BrowserHandler extends Handler {

	private static final int MSG_CLOSE = 3;
	final Activity activity;

	/**
	 * Uses the no-argument Handler constructor, so it must be built on a thread with a Looper, and
	 * it handles messages there.
	 */
	BrowserHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == MSG_CLOSE) { // 关闭页面
			activity.finish();
		}
	}
}
