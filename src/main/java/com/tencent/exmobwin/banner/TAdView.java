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
	private BannerAd adView;	
	private final static String TAG = "TAdView";	
	private static final int VISIBLE = 0x00000000;
	private String adId = UUID.randomUUID().toString();
	private AdListener listener;

	public TAdView(Activity paramsActivity) 
	{
		this(paramsActivity, null);
	}

	public TAdView(Context paramsContext, AttributeSet paramsAttrSet)
	{
		super(paramsContext, paramsAttrSet);
		adView = new BannerAd(paramsContext, this, 1);
		TLog.d(TAG, "new TAdView!");
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		try
		{
			// Register with the model on first layout and try to show the ad
			if (adView != null && !adView.isRegistered()) 
			{			
				BannerModel.getInstance().registerAd(adId, adView);
				BannerModel.getInstance().tryShowAd(adId);
			}
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onAttachedToWindow() 
	{
		// Put back after a detach before any ad was shown: take a new ad place, registered on the next layout
		if (adView == null && getChildCount() == 0) 
		{
			adView = new BannerAd(getContext(), this, 1);
			adView.setAdListener(listener);
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		
		if (adView != null) 
		{	
			BannerModel.getInstance().unregisterAd(adId);
			adView = null;
		}
		TLog.i(TAG, "onDetachedFromWindow");
	}
	@Override
	protected void onWindowVisibilityChanged(int visibility) 
	{
		TLog.d(TAG, "onWindowVisibilityChanged!!!!" + visibility);
		super.onWindowVisibilityChanged(visibility);
		if(visibility == VISIBLE)
		{
			if(adView != null)
			{
				adView.setWindowVisible(true);
			}
		}
		else if(visibility == View.GONE)
		{
			if(adView != null)
			{
				adView.setWindowVisible(false);
			}
		}
	}
	
	public void setAdListener(AdListener listener) {
		
		this.listener = listener;
		
		if (adView != null) {
			adView.setAdListener(this.listener);
		}
	}
}
