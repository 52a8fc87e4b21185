/*
 * Thin static wrappers over android.util.Log; a writes at warning level and log writes at info,
 * the same as i.
 */
package com.tencent.exmobwin.core;

import android.util.Log;

/**
 * 日志工具，统一写入android.util.Log
 */
public class TLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	// 重要信息
	public static void a(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}
}
