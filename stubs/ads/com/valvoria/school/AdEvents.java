// Stand-in for the ad service: no ads here. Inert.
package com.valvoria.school;

public final class AdEvents
{
	private AdEvents()
	{
	}

	public interface AdLoadListener
	{
	}

	public interface AdCloseListener
	{
	}
}
