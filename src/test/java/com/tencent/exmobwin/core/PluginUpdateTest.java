/*
 * Runs the plugin update flow against a local PluginServer over a connected network. A first start
 * downloads and reports, a fresh lock from another app blocks the check, and a bad md5 deletes the
 * jar and reports code 1. A cut download resumes from its saved offset, a changed finished
 * download isn't installed while offline, and a network drop pauses a download that then resumes.
 * Each test destroys the SDK, stops the server and waits for requests, so none reach the next
 * test's server.
 */
package com.tencent.exmobwin.core;

import static com.tencent.exmobwin.Device.*;
import static org.junit.Assert.*;

import android.os.Environment;

import com.tencent.exmobwin.MobWINManager;
import com.tencent.exmobwin.download.DownloadDbService;
import com.tencent.exmobwin.download.DownloadInfo;
import com.tencent.exmobwin.stubs.PluginServer;
import com.tencent.exmobwin.util.FileUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginUpdateTest {

	private PluginServer server;

	@Before
	public void start() throws Exception {
		server = PluginServer.start();
		network(true);
	}

	@After
	public void stop() throws InterruptedException {
		MobWINManager.destroy();
		server.stop();
		waitForRequests();
	}

	private String pluginJar(int type, boolean external) {
		return FileUtil.getPluginDir(app(), external) + PluginNames.names.get(type) + ".jar";
	}

	/**
	 * Installed means the jar matches the server's by md5, and the type's database row points at
	 * it with status 0 and an offset equal to the full jar length.
	 */
	private void assertInstalled(int type, boolean external) {
		String path = pluginJar(type, external);
		assertEquals(FileUtil.getFileMd5(server.jar(type)), FileUtil.getFileMd5(new File(path)));
		DownloadInfo row = new DownloadDbService(app(), external).query(type);
		assertEquals(path, row.getPath());
		assertEquals(0, row.getStatus());
		assertEquals(server.jar(type).length(), row.getOffset());
	}

	@Test
	public void firstStartDownloadsAndReports() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File lock = new File(FileUtil.getRootDir() + "lock");
		MobWINManager.init(app(), 1);
		// The lock exists as soon as init returns, so it is created during init itself.
		assertTrue(lock.exists());
		waitFor(() -> server.log.contains("report"));
		// The first log entry is the check request, which names types 0 and 1.
		assertEquals("check 1 [0, 1]", server.log.get(0));
		assertInstalled(0, true);
		assertInstalled(1, true);
		// The lock is gone once the update has finished.
		assertFalse(lock.exists());
		assertEquals(0, ((JSONObject) server.reports.get(0)).getJSONArray("plugins").getJSONObject(0).getInt("code"));

		// next start: the jars are in place, so nothing is fetched
		MobWINManager.destroy();
		MobWINManager.init(app(), 1);
		// The first run logged four entries (check, two jar downloads, report); the second run's
		// check at index 4 names no types, so nothing is fetched.
		waitFor(() -> server.log.size() == 5);
		assertEquals("check 0 []", server.log.get(4));
	}

	@Test
	public void freshLockOfAnotherAppStopsTheCheck() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileUtil.createLock();
		MobWINManager.init(app(), 1);
		// A fixed half-second wait: while the lock is held, nothing may reach the server in that
		// time.
		Thread.sleep(500);
		assertTrue(server.log.isEmpty());
	}

	@Test
	public void badMd5IsDeletedAndReported() throws Exception {
		// Advertises type 1 with an md5 that cannot match its jar.
		server.advertise(1, "00000000000000000000000000000000");
		MobWINManager.init(app(), 1);
		waitFor(() -> server.log.contains("report"));
		assertFalse(new File(pluginJar(1, false)).exists());
		assertInstalled(0, false);
		JSONObject report = (JSONObject) server.reports.get(0);
		for (int i = 0; i < 2; i++) {
			JSONObject plugin = report.getJSONArray("plugins").getJSONObject(i);
			// Type 1 reports code 1 for the mismatch and type 0 reports 0; the loop does not
			// assume their order.
			assertEquals(plugin.getInt("type") == 1 ? 1 : 0, plugin.getInt("code"));
		}
	}

	@Test
	public void cutDownloadResumesFromItsOffset() throws Exception {
		byte[] jar = Files.readAllBytes(server.jar(1).toPath());
		// For example, a 3000-byte jar leaves 1000 bytes already on disk.
		int offset = jar.length / 3;
		String part = FileUtil.getDownloadDir(app(), false) + "mobwin_banner.jar";
		Files.write(new File(part).toPath(), Arrays.copyOf(jar, offset));
		DownloadInfo info = new DownloadInfo();
		info.setType(1);
		info.setUrl(PluginManager.SERVER_URL + "mobwin_banner.jar");
		info.setMd5(FileUtil.getFileMd5(server.jar(1)));
		info.setLength(jar.length);
		info.setOffset(offset);
		// Status 1 marks the row as a download in progress, so init resumes it instead of starting
		// over.
		info.setStatus(1);
		new DownloadDbService(app(), false).save(info);

		MobWINManager.init(app(), 1);
		waitFor(() -> server.log.contains("report"));
		// The server saw a jar request that starts at the saved offset.
		assertTrue(server.log.contains("jar mobwin_banner.jar " + offset));
		assertInstalled(1, false);
	}

	@Test
	public void changedDownloadIsNotInstalledAtStart() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String download = FileUtil.getDownloadDir(app(), true) + "mobwin_banner.jar";
		Files.write(new File(download).toPath(), new byte[] { 1 });
		DownloadInfo info = new DownloadInfo();
		info.setType(1);
		info.setMd5(FileUtil.getFileMd5(server.jar(1)));
		info.setStatus(2);
		new DownloadDbService(app(), true).save(info);
		network(false);
		MobWINManager.init(app(), 1);
		// A one-byte file cannot match the recorded md5 and nothing can be fetched offline, so
		// init must not put it in the plugin folder.
		assertFalse(new File(pluginJar(1, true)).exists());
	}

	@Test
	public void networkDropStopsTheDownloadAndItGoesOnAfter() throws Exception {
		install(false, 0);
		// The server holds downloads midway, so the network can be cut while one is in progress.
		server.holdDownloads();
		MobWINManager.init(app(), 1);
		assertTrue(server.awaitHalfway());
		// the SDK has written the jar's first bytes ("PK"; its file starts zeroed at full length)
		File part = new File(FileUtil.getDownloadDir(app(), false) + "mobwin_banner.jar");
		waitFor(() -> {
			try {
				return Files.readAllBytes(part.toPath())[0] == 'P';
			} catch (Exception e) {
				return false;
			}
		});
		network(false);
		server.release();
		DownloadDbService store = new DownloadDbService(app(), false);
		waitFor(() -> store.query(1) != null && store.query(1).getStatus() == 1);
		int offset = store.query(1).getOffset();
		// The row must stay at status 1 with an offset strictly between 0 and the jar length.
		assertTrue(offset > 0 && offset < server.jar(1).length());

		network(true);
		waitFor(() -> server.log.contains("report"));
		// After the check and the held request, the third entry is the resumed request, starting
		// at the saved offset.
		assertEquals("jar mobwin_banner.jar " + offset, server.log.get(2));
		assertInstalled(1, false);
	}
}
