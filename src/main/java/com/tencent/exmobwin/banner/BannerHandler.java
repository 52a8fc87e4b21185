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
			case BannerModel.MSG_SHOW_AD:
				String adId = (String) msg.obj;
				BannerAd ad = model.getAd(adId);

				if (ad != null) {
					model.displayAd(ad);
				}
				break;
			default:
				break;
		}

	}

	final BannerModel model;
}
