/*
 * BroadcastReceiver that tracks connectivity. start reads the current state and registers for
 * CONNECTIVITY_ACTION; each broadcast refreshes the static networkEnabled and apnName and passes
 * availability to the optional HttpCallback; stop unregisters. isNetworkAvailable and getNetType
 * query ConnectivityManager directly whenever they are called.
 */
package com.tencent.exmobwin.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.exmobwin.core.TLog;

/**
 * 监听网络状态，记录当前网络是否可用及接入点名称
 */
public class ApnInfo extends BroadcastReceiver {

	private static final String TAG = "ApnInfo";
	/**
	 * Static, so every instance and caller sees the state last read by any of them.
	 */
	public static boolean networkEnabled = false;
	public static String apnName = null;

	private Context context = null;
	private HttpCallback listener = null;
	private boolean registered = false;

	public ApnInfo(Context context) {
		this.context = context;
	}

	public void setListener(HttpCallback listener) {
		this.listener = listener;
	}

	public void start() {
		// Reads state before registering, so the flags are current even before the first broadcast
		// arrives.
		update(context);
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registered = true;
	}

	public void stop() {
		// The flag keeps a second stop, or a stop without start, from calling unregisterReceiver,
		// which throws IllegalArgumentException for a receiver that isn't registered.
		if (registered) {
			context.unregisterReceiver(this);
			registered = false;
		}
	}

	public boolean isNetworkAvailable() {
		return update(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean available = update(context);
		TLog.d(TAG, "network changed, available: " + available + " apn: " + apnName);
		if (listener != null) {
			listener.onNetworkChanged(available);
		}
	}

	// 读取当前网络，更新networkEnabled和apnName
	private static boolean update(Context context) {
		NetworkInfo info = getActiveInfo(context);
		// A missing network and one that is present but not connected both count as unavailable.
		networkEnabled = info != null && info.isConnected();
		String extra = info == null ? null : info.getExtraInfo();
		// Lowercased extra info of the active network; null when there is no active network or it
		// has no extra info.
		apnName = extra == null ? null : extra.toLowerCase();
		return networkEnabled;
	}

	private static NetworkInfo getActiveInfo(Context context) {
		if (context == null) return null;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * 当前网络类型：ConnectivityManager的TYPE_*，无网络时为-1
	 */
	public static int getNetType(Context context) {
		NetworkInfo info = getActiveInfo(context);
		return info == null ? -1 : info.getType();
	}
}
