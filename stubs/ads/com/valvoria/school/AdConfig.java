// Stand-in for the ad service: no ads here. Inert.
package com.valvoria.school;

public final class AdConfig
{
	private AdConfig()
	{
	}

	public enum AdPlacement
	{
		NONE
	}
}
