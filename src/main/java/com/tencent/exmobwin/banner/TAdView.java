/*
 * Layout view that reserves a banner place: it wraps itself in a BannerAd and ties that ad's life
 * to its own window life. On the first layout it registers under a random id with the BannerModel
 * singleton and asks it to show the ad. Window visibility updates the ad's flag, and detaching
 * unregisters the ad and drops it. Reattaching while still empty makes a new ad, and a stored
 * listener is handed to any recreated ad.
 */
package com.tencent.exmobwin.banner;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.tencent.exmobwin.core.TLog;

import java.util.UUID;

public final class TAdView extends RelativeLayout
{
	private BannerAd bannerAd;	
	private final static String TAG = "TAdView";	
	/**
	 * One random id per view, kept across detach and reattach, so a recreated ad registers under
	 * the same key.
	 */
	private String adId = UUID.randomUUID().toString();
	private AdListener listener;

	public TAdView(Activity activity) 
	{
		this(activity, null);
	}

	public TAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		bannerAd = new BannerAd(context, this, 1);
		TLog.d(TAG, "new TAdView!");
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		try
		{
			// Register with the model on first layout and try to show the ad
			if (bannerAd != null && !bannerAd.isRegistered()) 
			{			
				BannerModel.getInstance().registerAd(adId, bannerAd);
				BannerModel.getInstance().tryShowAd(adId);
			}
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// super.onLayout runs after registering, even if registering threw.
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onAttachedToWindow() 
	{
		// Put back after a detach before any ad was shown: take a new ad place, registered on the next layout
		if (bannerAd == null && getChildCount() == 0) 
		{
			bannerAd = new BannerAd(getContext(), this, 1);
			bannerAd.setAdListener(listener);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		
		if (bannerAd != null) 
		{	
			BannerModel.getInstance().unregisterAd(adId);
			bannerAd = null;
		}
		TLog.i(TAG, "onDetachedFromWindow");
	}
	@Override
	protected void onWindowVisibilityChanged(int visibility) 
	{
		TLog.d(TAG, "onWindowVisibilityChanged!!!!" + visibility);
		super.onWindowVisibilityChanged(visibility);
		// Only VISIBLE and GONE change the flag; INVISIBLE leaves it as it was.
		if(visibility == View.VISIBLE)
		{
			if(bannerAd != null)
			{
				bannerAd.setWindowVisible(true);
			}
		}
		else if(visibility == View.GONE)
		{
			if(bannerAd != null)
			{
				bannerAd.setWindowVisible(false);
			}
		}
	}
	
	public void setAdListener(AdListener listener) {
		
		this.listener = listener;
		
		// While detached the ad is null; the listener is kept and given to the ad made in
		// onAttachedToWindow.
		if (bannerAd != null) {
			bannerAd.setAdListener(this.listener);
		}
	}
}
