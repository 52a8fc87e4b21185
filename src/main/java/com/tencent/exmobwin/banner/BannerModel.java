/*
 * Keeps one process-wide registry of banner ad places keyed by id and builds each place's view
 * from classes loaded out of plugin jars. Views register themselves and call tryShowAd. When the
 * plugin is ready, the window is visible and the ad is registered, a message goes to
 * BannerHandler, which looks the ad up again and calls displayAd. displayAd builds the view by
 * reflection in createAdView, which needs initLoaders to have chained the ad loader on top of the
 * common loader. load() replays tryShowAd for every registered id, and onPrepare tears down the
 * manager, the registry and the singleton.
 */
package com.tencent.exmobwin.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.tencent.exmobwin.core.PluginFile;
import com.tencent.exmobwin.core.TLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class BannerModel extends PluginFile
{
	private static final String TAG = "BannerModel";
	private static final String MOBWIN_MANAGER_CLASS = "com.tencent.mobwin.MobwinBannerManager";
	private static final String AD_VIEW_CLASS = "com.tencent.mobwin.AdView";
	/**
	 * Message code that BannerHandler matches on; tryShowAd sends it with the ad id as obj.
	 */
	static final int MSG_SHOW_AD = 0x02;
	/**
	 * Guards the double-checked creation in getInstance; instance is volatile so other threads see
	 * a fully built model.
	 */
	private static final Object LOCK = new Object();
	private static volatile BannerModel instance = null;
	// 强引用持有加载器：只有弱引用时，GC可能在使用前回收它们
	public static AtomicReference adLoader = null;
	public static AtomicReference commonLoader = null;
	/**
	 * Set in initLoaders from the ad loader; onPrepare calls destroy() on it by reflection.
	 */
	Class manager = null;
	/**
	 * Set by load(); from then on every initLoaders call drops both loaders and builds them again.
	 */
	private boolean needReload = false;
	/**
	 * Chooses which AdView constructor createAdView uses; when true, the inherited plugin name,
	 * version and md5 stored by setAdParams are passed in.
	 */
	private boolean useCustomParams = false;

	public void disableCustomParams() {
		useCustomParams = false;
	}

	public void setAdParams(String name, String version, String md5) {
		useCustomParams = true;
		pluginName = name;
		pluginVersion = version;
		pluginMd5 = md5;
	}

	/**
	 * Ad id to BannerAd; onPrepare sets it to null, after which registration, lookup and load()
	 * all do nothing.
	 */
	private Map adMap = new HashMap();
	/**
	 * Set once tryShowAd posts a message, after which load() returns at once; nothing in this
	 * class clears it.
	 */
	private boolean messageSent = false;

	private BannerModel() {
		super(1);
	}

	/**
	 * The unsynchronized first check skips the lock once the model exists; onPrepare resets
	 * instance to null, so the next call builds a fresh model.
	 */
	public static BannerModel getInstance() {
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new BannerModel();
					TLog.i(TAG, "new bannerModel~~");
				}
			}
		}
		return instance;
	}

	public void registerAd(String adId, BannerAd ad) {
		// A null id, null ad or torn-down map is ignored, and a repeated id replaces the earlier
		// ad; the registered flag is what stops the views from registering again on each layout.
		if ((adId != null) && (ad != null) && (this.adMap != null)) {
			this.adMap.put(adId, ad);
			ad.setRegistered(true);
		}
	}

	public void unregisterAd(String adId) {
		if (adId == null || adMap == null || adMap.size() <= 0) {
			return;
		}

		adMap.remove(adId);
	}


	/**
	 * Created with the model, so its messages run on the looper of the thread that first called
	 * getInstance.
	 */
	Handler handler = new BannerHandler(this);

	// Posts the ad for display once the plugin is ready, the window is visible and the ad is registered
	public void tryShowAd(String adId) {
		BannerAd ad = getAd(adId);
		if (ad == null) {
			return;
		}

		// isPluginReady is inherited and gets the ad's own context; if any of the three checks
		// fails nothing is posted, and a later load() tries again while messageSent is still
		// false.
		if ((isPluginReady(ad.getContext()))
				&& (ad.isWindowVisible())
				&& (ad.isRegistered())) {
			this.messageSent = true;
			// The id travels in the message rather than the ad, so an ad unregistered before the
			// message is handled is not found and is skipped.
			Message message = new Message();
			message.what = MSG_SHOW_AD;
			message.obj = adId;
			this.handler.sendMessage(message);
		}

		TLog.d("test", "plugRead,windowVisibility,regieststatus:,"
				+ ad.isWindowVisible()
				+ ","
				+ ad.isRegistered());
	}

	@Override
	public void load() {
		try {
			if (this.messageSent)
				return;
			if (this.adMap == null) {
				return;
			}
			// Set before iterating, so the ads shown from here get loaders built afresh in
			// initLoaders.
			needReload = true;

			Set adIds = this.adMap.keySet();
			Iterator iterator = adIds.iterator();

			while (iterator.hasNext()) {
				String adId = (String) iterator.next();
				tryShowAd(adId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the map is gone, is empty, or lacks the id.
	 */
	final BannerAd getAd(String adId) {
		if ((adMap != null) && (this.adMap.size() > 0))
			return (BannerAd) this.adMap.get(adId);
		return null;
	}

	void displayAd(BannerAd ad) {
		try {
			RelativeLayout adLayout = createAdView(ad.getContext(),
					ad.getAdType());
			RelativeLayout container = ad.getContainer();
			// createAdView returns null on any failure, and then nothing is added to the
			// container.
			if ((adLayout == null) || (container == null))
				return;
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			container.addView(adLayout, layoutParams);

			container.invalidate();
			if(ad.getAdListener() != null)
				attachListener(adLayout, ad.getAdListener());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The view's class comes from the plugin loader and is only seen here as a RelativeLayout, so
	 * its setAdListener(Object) is reached by reflection; getDeclaredMethod searches only that
	 * exact class, and failures are printed and ignored.
	 */
	void attachListener(RelativeLayout adLayout, AdListener listener)
	{
		if(adLayout == null)
		{
			TLog.i(TAG, "adObject is null");
			return;
		}
		if (listener != null) {
			try {
				Method m = adLayout.getClass().getDeclaredMethod("setAdListener", Object.class);
				if (m != null) {
					m.setAccessible(true);
					m.invoke(adLayout, new Object[]{listener});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns null for a null context, a missing loader or any reflection failure. Example: with
	 * useCustomParams false and adType 1 it calls AdView(context, 1); after setAdParams it calls
	 * AdView(context, name, version, md5, 1). The cast needs the plugin class to extend
	 * RelativeLayout, otherwise the exception is caught and null is returned.
	 */
	private RelativeLayout createAdView(Context context, int adType) {
		if (context == null)
			return null;

		try {
			Class adViewClass;
			Object adView;
			initLoaders(context);
			if (adLoader == null)
				return null;
			adViewClass = ((DexClassLoader) adLoader.get()).loadClass(AD_VIEW_CLASS);

			if (adViewClass == null)
				return null;
			adView = null;
			if (!(this.useCustomParams)) {
				Constructor constructor = adViewClass
						.getConstructor(new Class[]{Context.class, Integer.TYPE});

				if (constructor == null) {
					return null;
				}
				adView = constructor.newInstance(new Object[]{
						context, Integer.valueOf(adType)
				});
			} else {
				Constructor constructor = adViewClass.getConstructor(new Class[]{Context.class,
						String.class, String.class, String.class, Integer.TYPE});

				if (constructor == null) {
					return null;
				}
				adView = constructor
						.newInstance(new Object[]{
								context,
								pluginName,
								pluginVersion,
								pluginMd5,
								Integer.valueOf(adType)
						});
			}

			return (RelativeLayout) adView;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Builds the common loader first, then the ad loader on top of it
	public void initLoaders(Context context) {
		try {
			// Without needReload an existing ad loader is reused as is.
			if (needReload) {
				commonLoader = null;
				adLoader = null;
			}

			if (adLoader != null) {
				return;
			}

			if (commonLoader == null) {
				// locateJar and the jar paths are inherited; if a jar can't be located the loaders
				// stay null and callers see adLoader null.
				boolean isLocate = locateJar(0, context);
				if (!isLocate)
					return;
				String jarPath = getDefaultJarPath();
				// Parented on this class's own loader, so classes in the default jar resolve host
				// classes through it.
				DexClassLoader loader = new DexClassLoader(jarPath, defaultFilesDir,
						null, getClass().getClassLoader());
				commonLoader = new AtomicReference(loader);
				TLog.i(TAG, "new commonLoader~");
			}

			if (commonLoader == null) {
				return;
			}
			boolean isLocate = locateJar(1, context);
			if (isLocate) {
				String jarPath = getPluginJarPath();
				// Parented on the common loader, so plugin classes can use the classes of the
				// default jar.
				DexClassLoader loader = new DexClassLoader(jarPath, pluginFilesDir,
						null, (ClassLoader) commonLoader.get());
				adLoader = new AtomicReference(loader);
				// adLoader is already stored before this load, so if it throws, later calls reuse
				// the loader and manager stays null.
				manager = loader.loadClass(MOBWIN_MANAGER_CLASS);
				TLog.i(TAG, "new loader~~");
			}

			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepare() {
		super.onPrepare();
		try {
			if (this.manager != null) {
				// The class object itself is passed as the receiver, which the call accepts for a
				// static destroy(); any failure is printed and teardown continues.
				this.manager.getMethod("destroy", new Class[0]).invoke(
						this.manager, new Object[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// After this the map stays null, so this object takes no more ads; clearing instance next
		// makes getInstance build a new model.
		if (this.adMap != null) {
			this.adMap.clear();
			this.adMap = null;
		}
		if (instance != null) {
			instance = null;
			TLog.i(TAG, "bannerModel destroy~~");
		}
	}
}
