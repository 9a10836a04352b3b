// Stand-in for the ad service: no ads here. Inert, except that showInterstitial runs its action at once.
package com.valvoria.school;

import android.app.Activity;

public final class AdManager
{
	private AdManager()
	{
	}

	public static void loadAds()
	{
	}

	public static void loadContentAds()
	{
	}

	public static void resume()
	{
	}

	/** No interstitial is shown: the action runs at once. */
	public static void showInterstitial(Activity activity, EpisodeLaunchAction action)
	{
		action.run();
	}
}
