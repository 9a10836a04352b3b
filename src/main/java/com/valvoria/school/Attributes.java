package com.valvoria.school;

public final class Attributes
{
	private Attributes()
	{
	}

	public static final class Styleable
	{
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;

		private Styleable()
		{
		}
	}
}
