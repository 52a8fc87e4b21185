/*
 * Reads device identifiers from Android system services. IMEI and Wi-Fi MAC become null whenever
 * the lookup throws, a random UUID is made once and kept in private preferences, and SD card
 * presence comes from FileUtil.
 */
package com.tencent.exmobwin.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.tencent.exmobwin.util.FileUtil;

import java.util.UUID;

/**
 * 设备信息，随插件检查和下载上报发送
 */
public class DeviceInfo {

	private static final String PREFS = "mobwin_device";
	private Context context = null;

	public DeviceInfo(Context context) {
		this.context = context;
	}

	// 无权限读取时返回null
	public String getImei() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId throws SecurityException without phone-state permission; the catch turns
			// that, or a missing service, into null.
			return tm.getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	// 随机生成并保存在应用的SharedPreferences中
	public String getUuid() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String uuid = prefs.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes at once, so the same id comes back on later calls and later starts.
			prefs.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	public String getMac() {
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// A null connection info or manager throws here and is caught, giving null.
			return wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	public boolean hasSdCard() {
		return FileUtil.isMounted();
	}
}
