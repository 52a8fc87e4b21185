package com.tencent.mobwin;

/**
 * Stand-in ad plugin, banner jar: the banner manager that the SDK tells to destroy itself.
 */
public class MobwinBannerManager {

	public static int destroyed = 0;

	public static void destroy() {
		destroyed++;
	}
}
