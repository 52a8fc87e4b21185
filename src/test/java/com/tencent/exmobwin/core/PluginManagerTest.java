/*
 * Checks parsePlugins on a server reply: a plugin whose url, md5 and version are empty is dropped,
 * the rest become DownloadInfo entries with type, url, md5 and version copied over, and a reply
 * with code 0 gives an empty list.
 */
package com.tencent.exmobwin.core;

import static org.junit.Assert.*;

import com.tencent.exmobwin.download.DownloadInfo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

	@Test
	public void parsePlugins() {
		PluginManager pm = PluginManager.getInstance();
		ArrayList list = pm.parsePlugins("{\"code\":1,\"plugins\":[{\"type\":1,\"downUrl\":\"http://plugins.example/plugin/b.jar\","
				+ "\"pluginMd5\":\"m\",\"pluginVersion\":\"1.0\"},{\"type\":2,\"downUrl\":\"\",\"pluginMd5\":\"\",\"pluginVersion\":\"\"}]}");
		// Two plugins go in and only the first, with filled fields, comes out.
		assertEquals(1, list.size());
		DownloadInfo info = (DownloadInfo) list.get(0);
		assertEquals(1, info.getType());
		assertEquals("http://plugins.example/plugin/b.jar", info.getUrl());
		assertEquals("m", info.getMd5());
		assertEquals("1.0", info.getVersion());
		assertTrue(pm.parsePlugins("{\"code\":0}").isEmpty());
	}
}
