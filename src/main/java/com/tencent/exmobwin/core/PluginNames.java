/*
 * Raw map from plugin type code to jar base name; callers append ".jar" themselves.
 */
package com.tencent.exmobwin.core;

import java.util.HashMap;

/**
 * 插件类型与jar文件名（不含.jar）的对应表
 */
public class PluginNames {

	/**
	 * Public and mutable; keys are boxed Integers, so lookups must use an int.
	 */
	public static final HashMap names = new HashMap();

	static {
		names.put(0, "mobwin_base"); // 基线
		names.put(1, "mobwin_banner");
		names.put(2, "mobwin_spot");
		names.put(3, "mobwin_video");
	}
}
