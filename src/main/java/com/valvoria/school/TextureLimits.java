/*
 * Shares two static texture size limits, zero until code assigns them.
 */
package com.valvoria.school;

public final class TextureLimits
{
	public static int maxWidth;
	public static int maxHeight;

	private TextureLimits()
	{
	}
}
