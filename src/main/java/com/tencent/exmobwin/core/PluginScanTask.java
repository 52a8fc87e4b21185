/*
 * Runnable that walks the manager's plugin map and calls load on every non-null entry except type
 * 0.
 */
package com.tencent.exmobwin.core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 插件扫描任务：让已注册的插件在jar就绪后加载广告
 */
class PluginScanTask implements Runnable {

	private final PluginManager manager;

	PluginScanTask(PluginManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		HashMap map = manager.pluginMap;
		if (map == null) return;
		// Iterates a copy of the keys, so the map can change while plugins load; each key must be
		// an Integer for the cast.
		for (Object key : new ArrayList(map.keySet())) {
			if ((Integer) key == 0) continue; // 跳过基线 type : 0
			PluginFile pluginFile = (PluginFile) map.get(key);
			if (pluginFile != null) pluginFile.load();
		}
	}
}
