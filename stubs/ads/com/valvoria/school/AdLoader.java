// Stand-in for the ad service: no ads here. Inert.
package com.valvoria.school;

public final class AdLoader
{
	private AdLoader()
	{
	}

	public static void load()
	{
	}

	public static void loadContentAd()
	{
	}

	public static void reload()
	{
	}
}
