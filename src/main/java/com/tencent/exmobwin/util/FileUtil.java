/*
 * Static file helpers. They build folders on the SD card's shared root or in the app's files
 * folder, creating them on demand, and they handle the shared lock file, md5 hashes, copies,
 * stream reads and removal of leftover downloaded jars. Most methods return null, 0 or false on
 * failure instead of throwing; a private buffered copy loop and a quiet close back the copying and
 * reading.
 */
package com.tencent.exmobwin.util;

import android.content.Context;
import android.os.Environment;

import com.tencent.exmobwin.core.PluginFile;
import com.tencent.exmobwin.core.TLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * 文件工具：插件、下载、数据库目录，锁文件，md5和复制
 */
public class FileUtil {

	private static final String TAG = "FileUtil";
	private static final String PLUGIN = "plugin/";
	private static final String DOWNLOAD = "download/";

	public static boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * SD卡上SDK的共享目录，以"/"结尾
	 */
	public static String getRootDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + PluginFile.DATA_DIR;
	}

	/**
	 * SD卡上数据库所在目录
	 */
	public static String getDataDir() {
		return getRootDir() + "data/";
	}

	// 插件目录总在应用私有目录下：SD卡上的jar其他应用可改写，不能从那里加载
	public static String getPluginDir(Context context, boolean external) {
		return getDir(context, false, PLUGIN);
	}

	public static String getDownloadDir(Context context, boolean external) {
		return getDir(context, external, DOWNLOAD);
	}

	// SD卡上或应用files目录下的子目录，不存在时创建；SD卡不可用时返回null
	private static String getDir(Context context, boolean external, String name) {
		String dir = null;
		if (external) {
			if (!isMounted()) return null;
			dir = getRootDir() + name;
		} else {
			// A null context gives null on the app-private branch too.
			if (context == null) return null;
			dir = context.getFilesDir().getAbsolutePath() + "/" + name;
		}
		// mkdirs does nothing when the folder exists; its result isn't checked, so the path comes
		// back either way.
		new File(dir).mkdirs();
		return dir;
	}

	/**
	 * dex优化输出目录（应用私有）
	 */
	public static String getDexOutputDir(Context context) {
		if (context == null) return null;
		return context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
	}

	public static boolean hasEnoughSpace(String path, long length) {
		// Strictly greater, so exactly length free bytes counts as not enough; a path that does
		// not exist reports 0 usable bytes and so gives false.
		return new File(path).getUsableSpace() > length;
	}

	// 创建文件及其上级目录
	public static boolean prepareFile(String path) {
		try {
			File file = new File(path);
			File parent = file.getParentFile();
			// Parents are made first so createNewFile can succeed; an existing file counts as
			// success and is left untouched.
			if (parent != null && !parent.exists()) parent.mkdirs();
			return file.exists() || file.createNewFile();
		} catch (Exception e) {
			TLog.e(TAG, "prepareFile failed: " + path);
			return false;
		}
	}

	// 文件md5的十六进制串，出错时返回null
	public static String getFileMd5(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// Masking to 0..255 with %02x gives two lowercase hex digits per byte, so the
				// 16-byte digest becomes a 32-character string; for example byte -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * 复制文件，目标路径在前
	 * @return 成功返回1，失败返回0
	 */
	public static int copyFile(String dstPath, String srcPath) {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			// Creates the parent folders; the result is ignored, and FileOutputStream then
			// truncates any existing target.
			prepareFile(dstPath);
			in = new FileInputStream(srcPath);
			out = new FileOutputStream(dstPath);
			copy(in, out);
			return 1;
		} catch (Exception e) {
			TLog.e(TAG, "copy failed: " + srcPath + " -> " + dstPath);
			return 0;
		} finally {
			close(in);
			close(out);
		}
	}

	public static byte[] readStream(InputStream in) {
		if (in == null) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} catch (Exception e) {
			// Any read error discards the partial data and gives null.
			return null;
		} finally {
			// The given stream is closed on success and on failure alike.
			close(in);
		}
	}

	/**
	 * 锁文件状态：1 存在，0 不存在，-1 SD卡不可用
	 */
	public static int getLockState() {
		if (!isMounted()) return -1;
		// Only the lock's presence counts here, not its contents.
		return new File(getRootDir() + "lock").exists() ? 1 : 0;
	}

	public static void createLock() {
		// prepareFile leaves an existing lock in place, so creating it twice is harmless.
		prepareFile(getRootDir() + "lock");
	}

	public static void deleteLock() {
		deleteFile(getRootDir() + "lock");
	}

	public static void deleteFile(String path) {
		// A null path is ignored and a failed delete is silent.
		if (path != null) new File(path).delete();
	}

	// 删除下载目录中残留的jar
	public static void clearCache(Context context) {
		if (context == null) return;
		// Both the SD card and the app-private download folders are cleaned; getDownloadDir gives
		// null for the SD card when it isn't mounted, and that entry is skipped.
		String[] dirs = { getDownloadDir(context, true), getDownloadDir(context, false) };
		for (String dir : dirs) {
			// listFiles gives null for a missing folder or on an I/O error.
			File[] files = dir == null ? null : new File(dir).listFiles();
			if (files == null) continue;
			for (File file : files) {
				// Only files ending in .jar are removed; any other file stays.
				if (file.getName().endsWith(".jar")) file.delete();
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 only at end of stream; each pass writes just the n bytes read, anywhere
		// from 0 to 4096.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			// Close errors are swallowed, so they never replace the caller's result.
			if (c != null) c.close();
		} catch (Exception e) {
		}
	}
}
