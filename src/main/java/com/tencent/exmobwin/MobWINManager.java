/*
 * Static entry points that set up the shared PluginManager singleton once and then ask it to show.
 * The first init passes no ids with the flag false; the second passes the caller's three ids with
 * the flag true. destroy tears the plugin manager down, then calls onPrepare on the banner and
 * spot model singletons.
 */
package com.tencent.exmobwin;

import android.content.Context;

import com.tencent.exmobwin.banner.BannerModel;
import com.tencent.exmobwin.core.PluginManager;
import com.tencent.exmobwin.spot.SpotModel;

/**
 * MobWIN入口类，提供加载妙推SDK的入口。
 * 
 */
public class MobWINManager {

	private static final String TAG = "MobWINManager";

	public MobWINManager() {

	}

	/**
	 * 初始化入口
	 */
	public static void init(Context context, int... styles) {
		if (context == null) {
			return;
		}

		PluginManager pm = PluginManager.getInstance();

		// The initialized flag stops repeated init calls from running pm.init again, so styles
		// passed on later calls are ignored.
		if (!pm.initialized) {
			pm.init(context, styles);
		}

		pm.show(null, null, null, false);
	}

	/**
	 * 带参数的初始化入口
	 */
	public static void init(Context context, String sqid, String appid,
			String cid, int... styles) {
		if (context == null) {
			return;
		}

		PluginManager pm = PluginManager.getInstance();

		if (!pm.initialized) {
			pm.init(context, styles);
		}

		pm.show(sqid, appid, cid, true);
	}

	/**
	 * 释放资源，清理引用
	 */
	public static void destroy() {
		PluginManager.getInstance().destroy();
		BannerModel.getInstance().onPrepare();
		SpotModel.getInstance().onPrepare();
	}
}
