/*
 * Checks under Robolectric that DownloadDbService stores download records the same way in both of
 * its modes: the helper database in the app's database folder (flag false) and a database file in
 * FileUtil.getDataDir() (flag true). Both tests run one shared round trip, then check where the
 * database file landed.
 */
package com.tencent.exmobwin.download;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.tencent.exmobwin.util.FileUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadDbServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();

	// save inserts, exists finds, save again updates the one row, query and queryAll read it back
	private void roundTrip(DownloadDbService store) {
		// Each test starts with an empty store, so the single row counted at the end can only come
		// from the two saves below.
		assertFalse(store.exists(1));
		assertNull(store.query(1));
		DownloadInfo info = new DownloadInfo();
		info.setType(1);
		info.setName("mobwin_banner");
		info.setUrl("http://plugins.example/plugin/mobwin_banner.jar");
		info.setMd5("abc");
		info.setLength(100);
		info.setOffset(40);
		info.setStatus(1);
		info.setVersion("1.0");
		store.save(info);
		assertTrue(store.exists(1));
		// The second save reuses type 1, so it must update the existing row rather than insert
		// one: queryAll stays at one row, now with offset 100, status 0 and a path.
		info.setOffset(100);
		info.setStatus(0);
		info.setPath("/x/mobwin_banner.jar");
		store.save(info);

		DownloadInfo read = store.query(1);
		assertEquals(1, read.getType());
		assertEquals("mobwin_banner", read.getName());
		assertEquals("abc", read.getMd5());
		assertEquals(100, read.getLength());
		assertEquals(100, read.getOffset());
		assertEquals(0, read.getStatus());
		assertEquals("/x/mobwin_banner.jar", read.getPath());
		assertEquals("1.0", read.getVersion());
		assertEquals(1, store.queryAll().size());
	}

	@Test
	public void helperDatabase() {
		roundTrip(new DownloadDbService(context, false));
		assertTrue(context.getDatabasePath(DownloadDbHelper.DB_NAME).exists());
	}

	@Test
	public void externalDatabase() {
		// The external case runs with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		roundTrip(new DownloadDbService(context, true));
		assertTrue(new File(FileUtil.getDataDir(), DownloadDbHelper.DB_NAME).exists());
		// The helper database is a separate file, so the row saved externally is not visible
		// through it.
		assertNull(new DownloadDbService(context, false).query(1));
	}
}
