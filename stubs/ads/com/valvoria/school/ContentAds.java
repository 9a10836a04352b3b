// Stand-in for the ad service: no ads here. Inert.
package com.valvoria.school;

public final class ContentAds
{
	private ContentAds()
	{
	}

	public static void load()
	{
	}
}
