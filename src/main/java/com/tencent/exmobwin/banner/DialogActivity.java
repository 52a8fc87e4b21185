/*
 * Hosts a dialog whose implementation lives in the ad plugin. onCreate builds the loaders through
 * the BannerModel singleton, loads the plugin's dialog class from the ad loader and creates it
 * with its no-argument constructor. It hands that object the intent data, this activity, a
 * BrowserHandler and the type, then calls the object's onCreate. Later lifecycle, configuration,
 * key and state callbacks are forwarded by reflection to same-named declared methods, and each
 * forward is skipped while the class or object is null. Reflection failures are printed and
 * swallowed, so the activity keeps running without the plugin dialog.
 */
package com.tencent.exmobwin.banner;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import com.tencent.exmobwin.core.TLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class DialogActivity extends Activity
{
	private final static String TAG = "DialogActivity";
	private static final String DIALOG_CLASS_NAME = "com.tencent.mobwin.DialogActivity";
	
	private Handler handler = new BrowserHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TLog.d(TAG, "onCreate");
		// requestFeature has to come before any content is added, hence before super.onCreate and
		// before the plugin's onCreate.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);	
		
		// Both values come from the launching intent's extras: EFFECTIVE_TYPE is passed on as a
		// string, and DATA must be a Bundle.
		String adType = getIntent().getStringExtra("EFFECTIVE_TYPE");
		Bundle bd = (Bundle)getIntent().getExtras().get("DATA");
		try {
			// Load the dialog implementation from the plugin and hand it this activity
			BannerModel.getInstance().initLoaders(this);
			// initLoaders leaves adLoader null when a jar can't be located; the activity then
			// shows nothing from the plugin.
			if(BannerModel.adLoader == null)
			{
				TLog.e(TAG, "loader is null");
				return;
			}
			
			dialogClass = ((DexClassLoader)BannerModel.adLoader.get()).loadClass(DIALOG_CLASS_NAME);
			if(dialogClass == null)
			{
				TLog.e(TAG, "dialogCls is null");
				return;
			}
			
			// The plugin class needs a public no-argument constructor.
			Constructor constructor = dialogClass.getConstructor();
			if(constructor != null)
			{		
				dialogObject = constructor.newInstance();
			}
			else
			{
				dialogObject = null;
			}
			
			if(dialogObject != null)
			{
				// Parameter types must match exactly; setParams runs first so the object holds the
				// activity, handler and data before its onCreate is called.
				Method itemMethod = dialogClass.getDeclaredMethod("setParams", new Class[]{
						Bundle.class,Activity.class, Handler.class, String.class
						});
				if(itemMethod == null)
					return;
				itemMethod.setAccessible(true);
				itemMethod.invoke(dialogObject, new Object[]{
								bd,this, handler, adType
				});
				
				itemMethod = dialogClass.getDeclaredMethod("onCreate", new Class[]{Bundle.class});
				if(itemMethod == null) return;
				itemMethod.setAccessible(true);
				// Saved state is passed through unchanged, so a recreated activity gives the
				// plugin what the forwarded onSaveInstanceState wrote.
				itemMethod.invoke(dialogObject, new Object[]{savedInstanceState});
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
		// Forwards run after super here; onDestroy reverses the order so the plugin finishes
		// before the activity is torn down.
		invokeDialogMethod("onStart");
	}

	@Override
	protected void onRestart() {
		TLog.d(TAG, "onRestart");
		super.onRestart();
		invokeDialogMethod("onRestart");
	}

	@Override
	protected void onResume() {
		TLog.d(TAG, "onResume");
		super.onResume();
		invokeDialogMethod("onResume");
	}
	
	@Override
	protected void onPause() {
		TLog.d(TAG, "onPause");
		super.onPause();
		invokeDialogMethod("onPause");
	}
	
	@Override
	protected void onStop() {
		TLog.d(TAG, "onStop");
		super.onStop();
		invokeDialogMethod("onStop");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		TLog.d(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);			
		try 
		{		
			if(dialogClass == null||dialogObject == null) return;							
			Method itemMethod = dialogClass.getDeclaredMethod("onConfigurationChanged", new Class[]{Configuration.class});
			if(itemMethod == null) return;
			itemMethod.setAccessible(true);
			itemMethod.invoke(dialogObject,new Object[]{newConfig});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}	
	
	@Override	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		TLog.d(TAG, "keycode :" + keyCode+" keyevent: "+event.getAction()+" "+event.getRepeatCount());
		// The plugin's return value is discarded, and the superclass still decides the result for
		// every key.
		if(dialogObject!= null&&dialogClass != null){
			try {
				Method m = dialogClass.getDeclaredMethod("onKeyUp", new Class[]{int.class,KeyEvent.class});
				if(m == null) return false;
				m.setAccessible(true);
				m.invoke(dialogObject, new Object[]{keyCode,event});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return super.onKeyUp(keyCode, event);
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		TLog.d(TAG, "onSaveInstanceState out browser~");
		try {			
			// The plugin writes into outState first, then super saves the window state into the
			// same bundle.
			if(dialogClass != null&&dialogObject !=null)
			{
				Method itemMethod = dialogClass.getDeclaredMethod("onSaveInstanceState", new Class[]{Bundle.class});			
				if(itemMethod == null) return;
				itemMethod.setAccessible(true);			
				itemMethod.invoke(dialogObject,new Object[]{outState});				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		TLog.d(TAG, "onDestroy");
		invokeDialogMethod("onDestroy");		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// As in onKeyUp, the plugin sees each key down but the superclass result is returned.
			if(dialogClass != null&&dialogObject!=null)
			{
				Method itemMethod = dialogClass.getDeclaredMethod("onKeyDown", new Class[]{int.class,KeyEvent.class});
				if(itemMethod == null) return false;			
				itemMethod.setAccessible(true);					
				itemMethod.invoke(dialogObject,new Object[]{keyCode,event});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Both are set only in onCreate; they stay null when loading failed, which turns every forward
	 * into a no-op.
	 */
	private Class dialogClass;	
	private Object dialogObject;
	
	// Forwards a no-argument lifecycle call to the plugin's dialog object
	private void invokeDialogMethod(String name)
	{
		TLog.i(TAG, "call method: "+name);
		
		try {
			if(dialogClass == null || dialogObject == null) return;
			// With no parameter types this finds only a no-argument method declared on the plugin
			// class itself, not an inherited one.
			Method itemMethod = dialogClass.getDeclaredMethod(name);
			if(itemMethod == null) return;
			itemMethod.setAccessible(true);			
			itemMethod.invoke(dialogObject);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
}
