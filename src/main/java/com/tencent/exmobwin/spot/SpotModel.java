/*
 * Loads the spot plugin jar through two chained DexClassLoaders and drives its classes only by
 * reflection. init checks that the plugin is ready, builds the default-jar loader (kept in a
 * static field until onPrepare) and the plugin loader on top of it, loads the ad manager class and
 * calls its init with the SpotHandler so the plugin can post messages back. show forwards to
 * showSpotAd. launchActivity creates the plugin's activity object, and the lifecycle methods pass
 * the host Activity's callbacks on to it. onPrepare tears all of this down and clears the
 * singleton.
 */
package com.tencent.exmobwin.spot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.tencent.exmobwin.util.FileUtil;
import com.tencent.exmobwin.core.PluginFile;
import com.tencent.exmobwin.core.PluginManager;
import com.tencent.exmobwin.core.TLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/**
 * SPOT实例类
 */
public class SpotModel extends PluginFile {
	
	private static final String TAG = "SpotModel";
	
	private Context context = null;
	
	private static final Object LOCK = new Object();
	/**
	 * Read without the lock in getInstance, so it is volatile; onPrepare sets it to null so the
	 * next getInstance builds a new model.
	 */
	private static volatile SpotModel instance = null;
	
	// 强引用持有加载器：只有弱引用时，GC可能在使用前回收它们
	private AtomicReference adManagerLoaderRef = null;
	/**
	 * Static, so a failed init keeps it and the next retry reuses the default-jar loader; only
	 * onPrepare clears it.
	 */
	private static AtomicReference staticLoaderRef = null;
	
	private static final String SPOT_AD_MANAGER_CLASS = "com.tencent.spotmobwin.SpotAdManager";
	private static final String SPOT_ACTIVITY_CLASS = "com.tencent.spotmobwin.SpotActivity";
	
	private Class adManagerClass = null;
	
	/**
	 * True once isPluginReady passed; set back to false on a load failure or in onPrepare, and
	 * load() retries init only while it is false.
	 */
	private boolean loaded = false;
	
	/**
	 * msg.what codes that SpotHandler switches on.
	 */
	static final int MSG_INIT = 0x01;
	static final int MSG_DATA = 0x02;
	static final int MSG_FINISH = 0x03;
	
	Activity activity = null;
	private Class activityClass = null;
	private Object activityInstance = null;
	Bundle extras = null;
	
	/**
	 * Created during construction, and Handler() binds to the current thread's Looper, so the
	 * first getInstance must run on a thread with a Looper, such as the main thread.
	 */
	private Handler handler = new SpotHandler(this);
	
	private SpotModel(){
		super(PluginManager.TYPE_SPOT);
	}
	
	public static SpotModel getInstance(){
		if(instance == null){
			synchronized(LOCK){
				if(instance == null){
					instance = new SpotModel();
				}
			}
		}
		return instance;
	}
	
	public void init(Context context, String name, String version, String md5){
		
		// Stored before the readiness check so load() can retry later with the same values.
		this.pluginName = name;
		this.pluginVersion = version;
		this.pluginMd5 = md5;
		this.context = context;
		
		String tmpDir = FileUtil.getDexOutputDir(context);
		boolean flag = isPluginReady(context);
		if(flag) {
			loaded = true;
		} else {
			loaded = false;
			TLog.a(TAG, "spot plugin is not ready!");
			return;
		}
	    
	    try {
	    	// 先加载默认jar，再以其为父加载器加载插件jar
	    	if(staticLoaderRef == null) {
	    		String jarPath = getDefaultJarPath();
	    		DexClassLoader staticLoader = new DexClassLoader(jarPath, tmpDir,
						null, getClass().getClassLoader());
	    		staticLoaderRef = new AtomicReference(staticLoader);
	    	}
			
	    	if(adManagerLoaderRef == null && staticLoaderRef != null) {
	    		String jarPath = getPluginJarPath();
	    		DexClassLoader adManagerLoader = 
						new DexClassLoader(jarPath, tmpDir, null, (ClassLoader) staticLoaderRef.get());
	    		adManagerLoaderRef = new AtomicReference(adManagerLoader);
	    	}
			
			if(adManagerLoaderRef == null) return;
			
			if(adManagerClass == null) {
					adManagerClass = 
							((DexClassLoader) adManagerLoaderRef.get()).loadClass(SPOT_AD_MANAGER_CLASS);
			}
			
			if(adManagerClass == null) return;
			
			// The parameter list must match exactly; a mismatch throws NoSuchMethodException and
			// ends in the catch below.
			Method initMethod = adManagerClass.getDeclaredMethod("init",
					Context.class, String.class, String.class, Handler.class);
			if (initMethod != null) {
				initMethod.setAccessible(true);
				// Passing the handler lets the plugin post MSG_INIT, MSG_DATA and MSG_FINISH back.
				initMethod.invoke(adManagerClass, context, name, version, handler);
			} else {
				TLog.a(TAG, "initMethod is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 加载失败：下次load时用新的加载器重试
			loaded = false;
			adManagerLoaderRef = null;
			adManagerClass = null;
		}
	}
	
	public void show(Context context, SpotListener listener) {
		
		// Does nothing unless init got as far as a plugin loader; the listener is passed as a
		// plain Object to match the parameter type.
		if(!loaded || adManagerLoaderRef == null) return;
		
		try {
			if(adManagerClass == null) return;
			
			Method showSpotMethod = adManagerClass.getDeclaredMethod("showSpotAd",
					Context.class, Object.class);
			if (showSpotMethod != null) {
				showSpotMethod.setAccessible(true);
				showSpotMethod.invoke(adManagerClass, context, listener);
			} else {
				TLog.a(TAG, "showSpotAdMethod is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPrepare() {
		
		if(adManagerLoaderRef != null){
			try {
				if(adManagerClass != null) {
					
					Method destroyMethod = adManagerClass.getDeclaredMethod("destroy");
					
					if (destroyMethod == null) {
						TLog.a(TAG, "destroyMethod is null");
						return;
					}
					destroyMethod.setAccessible(true);
					destroyMethod.invoke(adManagerClass);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		staticLoaderRef = null;
		adManagerLoaderRef = null;
		adManagerClass = null;
		activityClass = null;
		activityInstance = null;
		activity = null;
		extras = null;
		
		loaded = false;
		if(instance != null){
			instance = null;
		}
		
		super.onPrepare();
		
	}

	@Override
	public void load() {
		
		// Retries init only while loaded is false, using the values the last init stored.
		if (!loaded) {
			init(context, pluginName, pluginVersion, pluginMd5);
		}
	}
	
	void launchActivity(Bundle bundle, Activity activity) {
		// Stored first, so MSG_FINISH can finish the host activity even if the reflection below
		// fails.
		this.activity = activity;
		if(adManagerLoaderRef != null){
			try {
				// Each call loads the class again and creates a new instance, replacing the
				// previous one that the lifecycle methods forward to.
				activityClass = ((DexClassLoader) adManagerLoaderRef.get()).loadClass(SPOT_ACTIVITY_CLASS);
				if(activityClass == null){
					TLog.a(TAG, "spotCls is null");
					return;
				}
				Constructor spotCons = activityClass.getConstructor();
				if(spotCons != null){
					activityInstance = spotCons.newInstance();
				}
				else{
					TLog.a(TAG, "spotCons is null");
					return;
				}				
				Method setMethod = activityClass.getDeclaredMethod("setParams", Activity.class, Handler.class, Bundle.class);
				if(setMethod == null){
					TLog.a(TAG, "setMethod is null");
					return;
				}
				setMethod.setAccessible(true);
				// extras holds the last Bundle received via MSG_DATA and is null if none has
				// arrived yet.
				setMethod.invoke(activityInstance, activity, handler, extras);
				
				Method onCreateMethod = activityClass.getDeclaredMethod("onCreate", Bundle.class);
				if(onCreateMethod != null){
					onCreateMethod.setAccessible(true);
					// Runs after setParams, so the plugin object already has its host activity and
					// handler when onCreate starts.
					onCreateMethod.invoke(activityInstance, bundle);
				}
				else{
					TLog.a(TAG, "onCreateMethod is null");
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	void onResume(){

		// Does nothing until launchActivity has set activityClass; this holds for every forwarding
		// method below.
		if(activityClass != null){
			try {
				Method onResumeMethod = activityClass.getDeclaredMethod("onResume");
				if(onResumeMethod != null){
					onResumeMethod.setAccessible(true);
					onResumeMethod.invoke(activityInstance);
				}
				else{
					TLog.a(TAG, "onResumeMethod is null");
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	void onSaveState(Bundle bundle){
		
		if(activityClass != null){
			Method onSaveInstanceStateMethod = null;
			try {
				onSaveInstanceStateMethod = activityClass.getDeclaredMethod("onSaveInstanceState", Bundle.class);
				if(onSaveInstanceStateMethod != null){
					onSaveInstanceStateMethod.setAccessible(true);
					// Passes the host's bundle so the plugin writes its state into it.
					onSaveInstanceStateMethod.invoke(activityInstance, bundle);
				}
				else{
					TLog.a(TAG, "onSaveInstanceStateMethod is null");
					return;
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	void onConfigChanged(Configuration configuration){
		
		if(activityClass != null){
			try {
				Method onConfigChangedMethod = activityClass.getDeclaredMethod("onConfigurationChanged", Configuration.class);
				if(onConfigChangedMethod != null){
					onConfigChangedMethod.setAccessible(true);
					onConfigChangedMethod.invoke(activityInstance, configuration);
				}
				else{
					TLog.a(TAG, "onConfigurationChangedMethod is null");
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	void onActivityResult(int requestCode, int resultCode, Intent data){
		
		if(activityClass != null){
			try {
				// Passes the three values unchanged to the plugin object.
				Method onActivityResultMethod = activityClass.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
				if(onActivityResultMethod != null){
					onActivityResultMethod.setAccessible(true);
					onActivityResultMethod.invoke(activityInstance, requestCode, resultCode, data);
				}
				else{
					TLog.a(TAG, "onActivityResult is null");
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	void onKeyDown(int keyCode, KeyEvent event){
		
		if(activityClass != null){
			Method keyDownMethod = null;
			
			try {
				keyDownMethod = activityClass.getDeclaredMethod("onKeyDown", int.class, KeyEvent.class);
				if(keyDownMethod != null){
					keyDownMethod.setAccessible(true);
					// The plugin method's result is not passed back to the caller.
					keyDownMethod.invoke(activityInstance, keyCode, event);
				}
				else{
					TLog.a(TAG, "keyDownMethod is null");
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	void onKeyUp(int keyCode, KeyEvent event){
		
		if(activityClass != null){
			Method keyUpMethod = null;
			
			try {
				keyUpMethod = activityClass.getDeclaredMethod("onKeyUp", int.class, KeyEvent.class);
				if(keyUpMethod != null){
					keyUpMethod.setAccessible(true);
					keyUpMethod.invoke(activityInstance, keyCode, event);
				}
				else{
					TLog.a(TAG, "keyUpMethod is null");
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	void onDestroy(){
		
		if(activityClass != null){
			try {
				// activityClass is not cleared here, so calls after this still reach the same
				// plugin object.
				Method onDestroyMethod = activityClass.getDeclaredMethod("onDestroy");
				if(onDestroyMethod != null){
					onDestroyMethod.setAccessible(true);
					onDestroyMethod.invoke(activityInstance);
				}
				else{
					TLog.a(TAG, "onDestroyMethod is null");
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
}
