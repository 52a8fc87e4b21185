/*
 * Full-screen activity that hosts a browser screen implemented in the ad plugin. onCreate loads
 * the plugin's activity class through BannerModel's ad loader and builds it. It passes the intent
 * data, this activity, a BrowserHandler and the type to setParams, then calls the object's
 * onCreate. Later lifecycle, configuration, state and key callbacks are forwarded by reflection to
 * same-named declared methods and are skipped while the class or object is null. Unlike the dialog
 * host, once the plugin object exists, key events go to it alone and the superclass never sees
 * them.
 */
package com.tencent.exmobwin.banner;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.exmobwin.core.TLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class MobWINBrowserActivity extends Activity {
	private final static String TAG = "MobinWINBrowserActivity";
	private static final String BROWSER_CLASS_NAME = "com.tencent.mobwin.MobwinActivity";
	private static final int MODE_NORMAL = 3;
	private final static int MODE_MINI = 4;
	private Handler handler = new BrowserHandler(this);
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TLog.i(TAG,"onCreate~");

		// All window flags and features are set before super.onCreate, because requestFeature must
		// precede any content; FLAG_LAYOUT_NO_LIMITS lets the window lay out past the screen
		// edges.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		super.onCreate(savedInstanceState);	
		
		
		// EFFECTIVE_TYPE is passed on as a string, and DATA must be a Bundle in the launching
		// intent's extras.
		String adType = getIntent().getStringExtra("EFFECTIVE_TYPE");
		Bundle bd = (Bundle)getIntent().getExtras().get("DATA");
		try {
			// Load the browser implementation from the plugin and hand it this activity
			BannerModel.getInstance().initLoaders(this);
			// adLoader stays null when initLoaders can't locate a jar, and the activity then shows
			// nothing from the plugin.
			if(BannerModel.adLoader == null)
			{
				TLog.e(TAG, "loader is null");
				return;
			}
			
			browserClass = ((DexClassLoader)BannerModel.adLoader.get()).loadClass(BROWSER_CLASS_NAME);
			if(browserClass == null)
			{
				TLog.e(TAG, "browserCls is null");
				return;
			}
			
			// The plugin class needs a public no-argument constructor.
			Constructor constructor = browserClass.getConstructor();
			if(constructor != null)
			{		
				browserObject = constructor.newInstance();
			}
			else
			{
				browserObject = null;
			}
			
			if(browserObject != null)
			{
				// setParams must match these four types exactly and runs before the plugin's
				// onCreate, so the object already holds the activity and handler.
				Method itemMethod = browserClass.getDeclaredMethod("setParams", new Class[]{
						Bundle.class,Activity.class, Handler.class, String.class
						});
				if(itemMethod == null)
					return;
				itemMethod.setAccessible(true);
				itemMethod.invoke(browserObject, new Object[]{
								bd,this, handler, adType
				});
				
				itemMethod = browserClass.getDeclaredMethod("onCreate", new Class[]{Bundle.class});
				if(itemMethod == null) return;
				itemMethod.setAccessible(true);
				itemMethod.invoke(browserObject, new Object[]{savedInstanceState});
			}
			else
			{		
				TLog.e(TAG, "browserObj is null");
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStart() {
		TLog.d(TAG, "onStart");
		super.onStart();
		invokeBrowserMethod("onStart");
	}

	@Override
	protected void onRestart() {
		TLog.d(TAG, "onRestart");
		super.onRestart();
		invokeBrowserMethod("onRestart");
	}

	@Override
	protected void onResume() {
		TLog.d(TAG, "onResume");
		super.onResume();
		invokeBrowserMethod("onResume");
	}
	
	@Override
	protected void onPause() {
		TLog.d(TAG, "onPause");
		super.onPause();
		invokeBrowserMethod("onPause");
	}
	
	@Override
	protected void onStop() {
		TLog.d(TAG, "onStop");
		super.onStop();
		invokeBrowserMethod("onStop");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		TLog.d(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);			
		try 
		{		
			if(browserClass == null||browserObject == null) return;							
			Method itemMethod = browserClass.getDeclaredMethod("onConfigurationChanged", new Class[]{Configuration.class});
			if(itemMethod == null) return;
			itemMethod.setAccessible(true);
			itemMethod.invoke(browserObject,new Object[]{newConfig});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		TLog.d(TAG, "keycode :" + keyCode+" keyevent: "+event.getAction()+" "+event.getRepeatCount());
		// Until the plugin object exists, keys get the normal superclass handling.
		if(browserObject== null||browserClass == null)
			return super.onKeyUp(keyCode, event);
		try {
			Method m = browserClass.getDeclaredMethod("onKeyUp", new Class[]{int.class,KeyEvent.class});
			if(m == null) return false;
			m.setAccessible(true);
			// With the plugin loaded, the key counts as consumed: true is returned whether the
			// call succeeds or throws, and the superclass never sees it.
			m.invoke(browserObject, new Object[]{keyCode,event});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		TLog.d(TAG, "onSaveInstanceState out browser~");
		try {			
			// The plugin writes into outState before super adds the window state to the same
			// bundle.
			if(browserClass != null&&browserObject !=null)
			{
				Method itemMethod = browserClass.getDeclaredMethod("onSaveInstanceState", new Class[]{Bundle.class});			
				if(itemMethod == null) return;
				itemMethod.setAccessible(true);			
				itemMethod.invoke(browserObject,new Object[]{outState});				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		TLog.d(TAG, "onDestroy");
		// Forwarded before super so the plugin releases its state while the activity is still
		// intact.
		invokeBrowserMethod("onDestroy");		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// As with onKeyUp, only a missing plugin object lets the superclass handle the key;
			// otherwise true is returned even after an exception.
			if(browserClass == null || browserObject == null) return super.onKeyDown(keyCode, event);
			Method itemMethod = browserClass.getDeclaredMethod("onKeyDown", new Class[]{int.class,KeyEvent.class});
			if(itemMethod == null) return false;			
			itemMethod.setAccessible(true);					
			itemMethod.invoke(browserObject,new Object[]{keyCode,event});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Set only in onCreate; null when loading failed, making every forward a no-op.
	 */
	private Class browserClass;	
	private Object browserObject;
	
	// Forwards a no-argument lifecycle call to the plugin's browser object
	private void invokeBrowserMethod(String name)
	{
		TLog.i(TAG, "call method: "+name);
		
		try {
			if(browserClass == null || browserObject == null) return;
			// Finds only a no-argument method declared on the plugin class itself, not one it
			// inherits.
			Method itemMethod = browserClass.getDeclaredMethod(name);
			if(itemMethod == null) return;
			itemMethod.setAccessible(true);			
			itemMethod.invoke(browserObject);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
}
