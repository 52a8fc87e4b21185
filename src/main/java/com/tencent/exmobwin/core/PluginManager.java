/*
 * Keeps one shared plugin manager that records which plugin types the host enabled, checks the
 * local plugin jars and starts downloads for the updates a check reply names. init fills
 * pluginMap, builds the database store and the DownloadManager, then calls downloadPlugins.
 * downloadPlugins takes a file lock when external storage is mounted, gathers local plugin info
 * through collectPlugins and hands that list to a PluginCheckTask on a new thread. Check replies
 * reach onResponse, which decrypts them, parses them with parsePlugins and, when the reply code is
 * 1, queues each entry on the loader. destroy clears this state, drops the singleton and removes
 * the lock file only if this instance created it.
 */
package com.tencent.exmobwin.core;

import android.content.Context;
import android.os.Environment;

import com.tencent.exmobwin.banner.BannerModel;
import com.tencent.exmobwin.spot.SpotModel;
import com.tencent.exmobwin.util.FileUtil;
import com.tencent.exmobwin.download.DeviceInfo;
import com.tencent.exmobwin.download.DownloadDbService;
import com.tencent.exmobwin.download.DownloadInfo;
import com.tencent.exmobwin.download.LocalPlugin;
import com.tencent.exmobwin.http.ApnInfo;
import com.tencent.exmobwin.http.HttpErrorListener;
import com.tencent.exmobwin.http.HttpTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件管理器单例，负责检查、下载和管理本地插件
 */
public class PluginManager implements HttpErrorListener {
		
	private static final String TAG = "PluginManager";
	private static final Object INSTANCE_LOCK = new Object();
	/**
	 * Read without the lock in getInstance, so it is volatile; destroy sets it back to null so the
	 * next getInstance builds a new manager.
	 */
	private static volatile PluginManager instance = null;
	
	/**
	 * Sent as basicVersion in buildReport and returned by getVersion.
	 */
	private static final String BASIC_VERSION = "2.1";
	
	/**
	 * One hour (1000 * 60 * 60 = 3,600,000 ms); in tryAcquireLock a lock file older than this is
	 * stale and gets deleted.
	 */
	private final long LOCK_EXPIRE_MS = 1000 * 60 * 60; // 锁文件超时时间(毫秒)，1小时
	public static final String SERVER_URL = "http://plugins.example/plugin/";
	
	Context context = null;
	
	// 定义插件类型
	private static final int TYPE_BANNER = 1;
	public static final int TYPE_SPOT = 2;
	public static final int TYPE_VIDEO = 3;	
	
	// 插件状态
	private static final int STATE_UNKNOWN = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;	

	// 当前插件信息列表
	public static final int MAX_COUNT = 10;
	/**
	 * Keys are plugin type codes mapped to their model singletons; init also puts key 0
	 * (STATE_IDLE) with a null value, so every loop over the keys also visits 0.
	 */
	HashMap pluginMap = new HashMap();
	/**
	 * Code field of the last parsed check reply; parsePlugins writes it and onResponse reads it
	 * right after, so it only describes the reply just parsed.
	 */
	private int lastResultCode = 0;
	
	// 本地插件存储和下载管理模块
	private DownloadDbService store = null;
	private DownloadManager loader = null;
	
	public boolean initialized = false;
	
	/**
	 * Set only after this instance created the lock file; releaseLock checks it so destroy leaves
	 * alone a lock it did not create.
	 */
	private boolean lockAcquired = false;
	
	private PluginManager() {
		
	}
	
	/**
	 * Double-checked locking: the second null test stops two threads that both saw null from
	 * building two managers.
	 */
	public static PluginManager getInstance() {
		if (instance == null) {
			synchronized(INSTANCE_LOCK) {
				if (instance == null) {
					instance = new PluginManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 初始化方法
	 * @param context 建议传入application context
	 */
	public void init(Context context, int[] pluginTypes) {
		
		TLog.a(TAG, "initialized!");
		
		try {
			
			// Set before any step that can fail; the catch below does not reset it, so it stays
			// true even if setup throws.
			initialized = true;
			// Keeping the application context rather than the caller's avoids holding an Activity
			// for the singleton's lifetime.
			this.context = context.getApplicationContext();
			pluginMap.put(STATE_IDLE, null);
			
			// Codes other than banner and spot, TYPE_VIDEO included, are skipped; a repeated code
			// just puts the same entry again.
			for (int type : pluginTypes) {
				switch (type) {
				case TYPE_BANNER:
					pluginMap.put(TYPE_BANNER, BannerModel.getInstance());	
					break;
				case TYPE_SPOT:
					pluginMap.put(TYPE_SPOT, SpotModel.getInstance());
					break;
				}
			}
			
			// Compares against the state string "mounted"; the result picks external or internal
			// storage for the store, the loader and every path below.
			boolean hasSdCard = "mounted".equals(Environment.getExternalStorageState());
							
			// 初始化本地插件存储和下载管理模块
			store = new DownloadDbService(context, hasSdCard);
			loader = new DownloadManager(context, hasSdCard, pluginMap);	

			// Lock and local collection run on the caller's thread; only the check itself moves to
			// a new thread.
			downloadPlugins(hasSdCard);
			
		}catch(Exception e) {
			
			e.printStackTrace();
		}
	}
	
	public DownloadManager getLoader() {
		
		return loader;
	}
		
	/**
	 * 开启插件扫描任务，并设置各插件的广告参数
	 * @param customParams 是否使用自定义参数
	 */
	public void show(String appid, String appkey,
			String token, boolean customParams) {
		
		// After destroy pluginMap is null, so show then does nothing.
		if (pluginMap == null || pluginMap.isEmpty()) return;
		
		// 开启插件扫描任务
		new Thread(new PluginScanTask(this)).start();
		
		Set set = pluginMap.keySet();
		Iterator iter = set.iterator();
		while (iter.hasNext()) {
			// Only the banner key has a case here; key 0 and the spot key leave their models
			// untouched.
			int key = (Integer) iter.next();
			switch (key) {
			case TYPE_BANNER:
				if(customParams) {
					BannerModel.getInstance().setAdParams(appid, appkey, token);
				} else {
					BannerModel.getInstance().disableCustomParams();
				}
				break;
			}
		}

	}
	
	/*********************************************************
	 * 异步请求响应
	 *********************************************************/
	@Override
	public void onResponse(HttpResponse response, HttpTask task) {
		
		try {
			
			// 读取响应的数据
			byte[] respData = FileUtil.readStream(response.getEntity().getContent());
			if (respData == null) return;
			respData = PluginCrypto.decrypt(respData);
			if (respData == null) return;
			
			// 处理不同类型的请求
			switch (task.mode) {
				
			case 1: // 检查插件版本
				
				String str = new String(respData, "utf-8");
				TLog.d(TAG, "Check response: " + str);
				// parsePlugins sets lastResultCode as a side effect, so the switch below must come
				// after this call.
				ArrayList infoList = parsePlugins(str);
				switch (lastResultCode) {
				
				// Example: a reply
				// {"code":1,"plugins":[{"type":2,"downUrl":"u","pluginMd5":"m","pluginVersion":"v"}]}
				// yields one DownloadInfo of type 2, passed to startDownload.
				case 1: // 需要更新插件
					int infoSize = infoList.size();
					for (int i = 0; i < infoSize; i++) {
						DownloadInfo info = (DownloadInfo) infoList.get(i);
						loader.startDownload(info);
					}
					break;
					
				case 0: // 不需要更新，无操作
				default: // 暂不支持的结果，无操作
					break;
				}
				if (infoList != null) {
					infoList.clear();
					infoList = null;
				}
				break;
				
			default: break;
			}
			
		}catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	@Override
	public void onFailure(int errorCode, HttpTask task) {
		
		// Only version-check failures (mode 1) are logged; other modes are ignored.
		switch(task.mode) {
		
		case 1: // 检查插件版本
			TLog.a(TAG, "Check jar is failed! errorCode: " + errorCode);
			break;
			
		default: break;
		}	
	}
	
	public static String getVersion() {

		return BASIC_VERSION;
	}
	
	// 尝试获得锁，如果其他应用正在管理插件，返回false
	private boolean tryAcquireLock () {
		
		// getLockState returns 1 when a lock file exists and 0 when one can be created; any other
		// value deletes the lock and gives up this time.
		int result = FileUtil.getLockState();
		String lockPath = FileUtil.getRootDir() + "lock";
		File lockFile = null;
		
		if (result == 1) {
			lockFile = new File(lockPath);
			long lastModified = lockFile.lastModified();
			long now = System.currentTimeMillis();
			long duration = now - lastModified;
			// Example: a lock modified 30 minutes ago gives duration 1,800,000 < 3,600,000, so
			// another app is taken to own it.
			if (duration < LOCK_EXPIRE_MS) {
				
				TLog.d(TAG, "lock文件生命没到半天，有其他应用在管理插件，本应用不做处理");
				return false;
			} else {
				
				TLog.d(TAG, "lock文件生命超过时间限制，删除");
				FileUtil.deleteLock();
				// Even after deleting a stale lock this call returns false; the lock can only be
				// taken on a later call.
				return false;
			}
		} else if (result == 0) {
			
			FileUtil.createLock();
			lockAcquired = true;
			return true;
		} else {
			
			FileUtil.deleteLock();
			return false;
		}
	}
	
	/*********************************************************
	 * 开启插件检查任务
	 *********************************************************/
	private void downloadPlugins(boolean mounted) {
				
		// 获得锁，尝试其他应用先獲得锁的情况
		if (mounted) {
			if (!tryAcquireLock()) return;
		}
		
		// 获得本地插件信息
		ArrayList infoList = collectPlugins(mounted);
		
		// 如果没有任何插件，则无需处理
		if (infoList == null || infoList.isEmpty()) return;
		
		// 开启插件检查任务
		new Thread(new PluginCheckTask(this, infoList)).start();
	}
	
	/*********************************************************
	 * 获得本地需要更新的插件列表
	 * @return 返回更新列表
	 *********************************************************/
	public ArrayList collectPlugins(boolean mounted) {
		
		// Before init or after destroy store is null, and downloadPlugins treats null as nothing
		// to check.
		if (store == null) return null;
		ArrayList list = new ArrayList();
		DownloadInfo info = null;

		Set set = pluginMap.keySet();
		Iterator iter = set.iterator();
		while (iter.hasNext()) {
			
			int key = (Integer) iter.next();
			// Looks up the stored record for every key, key 0 included.
			info = store.query(key);
			if (info != null) {
				// Only setType depends on this test; the switch below runs for every record that
				// was found.
				if (info.getType() == -1) 
					info.setType(key);
					// Status 0 puts the type in the check list, 1 resumes its download, and 2
					// settles a finished download; only status 0 adds to the list.
					switch (info.getStatus()) {
						case 0: // 初始状态
							LocalPlugin plugin = createLocalPlugin(mounted, key);
							list.add(plugin);
							break;
						case 1: // 下载中
							loader.startDownload(info);
							break;
						case 2: // 已下载
							
							// When the stored MD5 matches the file under the download directory
							// and copyFile returns 1, the record points at the plugin-directory
							// path; otherwise the download-directory file is deleted. Either way
							// the status goes back to 0 and is saved.
							String basePath = FileUtil.getPluginDir(this.context, mounted);
							String fileName = (String) PluginNames.names.get(info.getType()) + ".jar";
							String path = basePath + fileName;
							basePath = FileUtil.getDownloadDir(this.context, mounted);
							String dstPath = basePath + fileName;
							if (info.getMd5() != null && info.getMd5().equalsIgnoreCase(FileUtil.getFileMd5(new File(dstPath)))
									&& FileUtil.copyFile(path, dstPath) == 1) {
								info.setPath(path);
								info.setStatus(0);
							} else {
								FileUtil.deleteFile(dstPath);
								info.setStatus(0);
							}
							store.save(info);
							break;
						default: break;
					}
			} else {
				// A type with no stored record is reported as well, so a first run checks every
				// enabled type.
				LocalPlugin lp = createLocalPlugin(mounted, key);
				list.add(lp);
			}
		}
		return list;
	}
	
	// 获得本地插件详细信息
	private LocalPlugin createLocalPlugin(boolean mounted, int type) {
		
		try {
			
			LocalPlugin plugin = new LocalPlugin();
			plugin.setType(type);
			String basePath = FileUtil.getPluginDir(this.context, mounted);
			String fileName = (String) PluginNames.names.get(type) + ".jar";
			File file = new File(basePath, fileName);
			if (file.exists()) {
				plugin.setPluginMd5(FileUtil.getFileMd5(file));
			}
			return plugin;
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
		
	}
	
	
	/*********************************************************
	 * 构造发送参数
	 *********************************************************/
	protected JSONObject buildReport(ArrayList infoList) {
	
		// A null list gives a null report, and a JSONException also gives null.
		if (infoList == null) return null;
		
		DeviceInfo device = new DeviceInfo(context);
		JSONObject object = new JSONObject();
		
		try {
			
			object.put("imei", device.getImei());
			object.put("uuid", device.getUuid());
			object.put("mac", device.getMac());
			object.put("basicVersion", BASIC_VERSION);
			object.put("hasSdCard", device.hasSdCard());
			object.put("netType", ApnInfo.getNetType(context));
			JSONArray array = new JSONArray();
			
			int size = infoList.size();
			for (int i = 0; i < size; i++) {
				LocalPlugin info = (LocalPlugin) infoList.get(i);
				JSONObject child = new JSONObject();
				// JSONObject.put drops the key when the value is null, so a plugin without a jar
				// gives an entry holding only its type. Example: two plugins give
				// "plugins":[{"type":1,"pluginMd5":...},{"type":2}].
				child.put("type", info.getType());
				child.put("pluginMd5", info.getPluginMd5());
				array.put(child);
			}
			
			object.put("plugins", array);
			
			return object;
			
		}catch (JSONException e) {
		
			e.printStackTrace();
			return null;
		}
	}
	
	/*********************************************************
	 * 解析服务器响应JSONObject
	 * @param responseStr 响应JSONObject的字符串
	 * @return 添加至下载模块的下载列表
	 *********************************************************/
	public ArrayList parsePlugins(String responseStr) {
		
		ArrayList infoList = new ArrayList();
		
		// On a null or empty reply the list comes back empty and lastResultCode keeps its previous
		// value.
		if (responseStr == null || "".equals(responseStr)) {
			return infoList;
		}
		
		try {
			
			JSONObject jsonObject = new JSONObject(responseStr);
			// getInt throws when "code" is missing or not a number; the catch then returns an
			// empty list.
			lastResultCode = jsonObject.getInt("code");
			
			if (lastResultCode == 0) {
				
				return infoList;
			}
			
			// Any code other than 0 reads the plugins array, and each field must be present or
			// getString/getInt throws.
			JSONArray jsonArray = jsonObject.getJSONArray("plugins");
			
			for (int i = 0; i < jsonArray.length(); i++) {
				
				JSONObject plugin = jsonArray.getJSONObject(i);
				
				String downUrl = plugin.getString("downUrl");
				String pluginMd5 = plugin.getString("pluginMd5");
				String pluginVersion = plugin.getString("pluginVersion");
				int type = plugin.getInt("type");
				
				// Entries with an empty downUrl are skipped.
				if (!"".equals(downUrl) && downUrl != null) {
					
					DownloadInfo info = new DownloadInfo();
					info.setType(type);
					info.setUrl(downUrl);
					info.setMd5(pluginMd5);
					info.setVersion(pluginVersion);
					infoList.add(info);
				}		
			}
		} catch (JSONException e) {

			// A parse error in a later entry returns the entries already added.
			e.printStackTrace();
		}
		
		return infoList;
	}
	
	/**
	 * Runs in order: clears the map, stops the loader, clears cached jars, resets the fields and
	 * the singleton, and finally releases the lock.
	 */
	public void destroy() {
		
		TLog.a(TAG, "PluginManager destroy!");
		if (pluginMap != null) {
			pluginMap.clear();
			pluginMap = null;
		}
		
		if (loader != null) loader.destroy();
		
		// 清理缓存jar包
		FileUtil.clearCache(context);
		
		initialized = false;
		instance = null;
		context = null;
		loader = null;
		store = null;
		
		// 删除锁
		releaseLock();
	}
	
	/**
	 * Deletes the lock file only when this instance created it.
	 */
	public void releaseLock() {
		
		if (lockAcquired) {
			TLog.d(TAG, "删除lock文件");
			FileUtil.deleteLock();
		}
	}

}
