package com.tencent.exmobwin.banner;

import android.os.Handler;
import android.os.Message;

class BannerHandler extends Handler
{
	BannerHandler(BannerModel model)
	{
		this.model = model;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
			// Show the ad registered under the id carried in the message
			case 2:
				String localBannerAd = (String) msg.obj;
				BannerAd localBannerA = model.getAd(localBannerAd);

				if (localBannerA != null) {
					model.displayAd(localBannerA);
				}
				break;
			default:
				break;
		}

	}

	final BannerModel model;
}
