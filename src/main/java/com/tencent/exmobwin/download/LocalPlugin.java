/*
 * Pairs an installed plugin's type with its jar md5; type -1 and a null md5 mean unset.
 */
package com.tencent.exmobwin.download;

/**
 * 本地插件信息：类型和jar的md5
 */
public class LocalPlugin {

	private int type = -1;
	private String pluginMd5 = null;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPluginMd5() {
		return pluginMd5;
	}

	public void setPluginMd5(String pluginMd5) {
		this.pluginMd5 = pluginMd5;
	}
}
