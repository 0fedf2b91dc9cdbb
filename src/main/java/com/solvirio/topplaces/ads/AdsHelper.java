/*
 * Decides when to show an interstitial ad and forwards activity pause and resume to Facebook
 * app-event tracking. Screens bump two static counters, and showAd ends an initial phase once 3
 * list pages or more than 2 detail pages have been counted. The two exit hooks show ads only while
 * that phase is still running. Every ad path is skipped when FennoLia.isPro() returns true, and
 * every Facebook call is skipped below API 15 or when ServerHelper.shouldInitFacebookSdk() returns
 * false.
 */
package com.solvirio.topplaces.ads;

import android.app.Activity;
import android.content.Context;

import com.solvirio.topplaces.Util.ServerHelper;
import com.solvirio.topplaces.log.SmartLog;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.fennolia.lib.FennoLia;
import com.norbelor.lib.NorbeLor;

public final class AdsHelper
{
	/**
	 * Counters and the phase flag are static and never reset in this class, so they span every
	 * activity for the life of the process.
	 */
	private static int listPageShownCount = 0;
	private static int detailPageShownCount = 0;
	private static boolean initialPhasePassed = false;
	private static boolean facebookInitialized = false;
	
	
	public static void onStart(Activity activity)
	{
	}
	
	public static void onResume(Activity activity)
	{
		facebookTrackActivityResume(activity);
	}
	
	public static void onPause(Activity activity)
	{
		facebookTrackActivityPause(activity);
	}
	
	public static void onStop(Activity activity)
	{
	}
	
	public static void onDestroy(Activity activity)
	{
	}
	
	public static void setupFacebook(Context context)
	{
		if (facebookInitialized)
			return;
		// The flag is set before the API and server checks, so a call that returns early still
		// blocks every later attempt.
		facebookInitialized = true;
		if (android.os.Build.VERSION.SDK_INT < 15)
			return;
		if (!ServerHelper.shouldInitFacebookSdk())
			return;
		try
		{
			SmartLog.d("AdsHelper", "FacebookSdk.sdkInitialize() call");
			FacebookSdk.sdkInitialize(context.getApplicationContext(), new FacebookSdk.InitializeCallback()
										{@Override public void onInitialized()
										{
											SmartLog.d("AdsHelper", "FacebookSdk initialized");
										}});
		}
		catch (final Throwable e)
		{
			SmartLog.e("AdsHelper", e, "setupFacebook error");
		}
	}
	
	public static void facebookTrackActivityResume(Context context)
	{
		if (android.os.Build.VERSION.SDK_INT < 15)
			return;
		if (!ServerHelper.shouldInitFacebookSdk())
			return;
		try
		{
			AppEventsLogger.activateApp(context);
		}
		catch (final Throwable e)
		{
			SmartLog.e("AdsHelper", e, "facebookTrackActivityResume");
		}
	}
	
	public static void facebookTrackActivityPause(Context context)
	{
		if (android.os.Build.VERSION.SDK_INT < 15)
			return;
		if (!ServerHelper.shouldInitFacebookSdk())
			return;
		try
		{
			AppEventsLogger.deactivateApp(context);
		}
		catch (final Throwable e)
		{
			SmartLog.e("AdsHelper", e, "facebookTrackActivityPause");
		}
	}
	
	public static void increaseDetailPageOpenedCounter()
	{
		detailPageShownCount++;
	}

	public static void increaseListPageShownCounter()
	{
		listPageShownCount++;
	}

	public static void showAdOnAppExitIfNeeded(Context context)
	{
		if (!FennoLia.isPro() && !initialPhasePassed)
			internalShowAd(context);
	}
	
	public static void showAdOnDetailsExitIfNeeded(Context context)
	{
		if (!FennoLia.isPro() && !initialPhasePassed)
		{
			// Leaving a detail page shows an ad only from the second counted detail page on;
			// counts 0 and 1 show nothing.
			if (detailPageShownCount >= 2)
				internalShowAd(context);
			
		}
	}
	
	public static void showAd(Context context)
	{
		if (FennoLia.isPro())
			return;
		
		if (!initialPhasePassed)
		{
			// Example: with 1 list page and 3 detail pages the phase ends here and this ad is
			// shown. After that each call shows one, and the two exit hooks stop showing any.
			if (detailPageShownCount > 2 || listPageShownCount >= 3)
			{
				initialPhasePassed = true;
				internalShowAd(context);
			}
		}
		else
			internalShowAd(context);
	}

	/**
	 * Only an Activity context can show the interstitial; any other Context is ignored.
	 */
	private static void internalShowAd(Context context)
	{
		// "6" is the interstitial placement that Application passes to NorbeLor.init
		if (context instanceof Activity)
			NorbeLor.showInterstitial((Activity) context, "6");
	}
}
