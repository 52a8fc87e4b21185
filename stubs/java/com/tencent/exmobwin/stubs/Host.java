package com.tencent.exmobwin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's part that Robolectric leaves out: the connected network that the
 * system announces, and a window manager that shows an activity's window to the app (Robolectric
 * keeps a new window hidden from its views, so they would never see it visible when attached).
 */
public class Host {

	public static void network(Context context, boolean connected) {
		NetworkInfo wifi = !connected ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates, resumes and shows the activity, its window visible when its views attach. */
	public static <T extends Activity> ActivityController<T> show(ActivityController<T> controller) {
		T activity = controller.create().start().postCreate(null).resume().get();
		ReflectionHelpers.setField(activity, "mDecor", activity.getWindow().getDecorView());
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "makeVisible");
		ReflectionHelpers.setField(activity.getWindow().getDecorView().getParent(), "mAppVisible", true);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}
}
