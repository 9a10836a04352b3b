/*
 * Hooks for changing URIs before they leave the app; both return the URI they are given, so
 * callers get it back unchanged.
 */
package com.valvoria.school;

import android.net.Uri;

public final class ExternalIntents
{
	private ExternalIntents()
	{
	}

	/** The URI for an outside app; the code names the kind of link and changes nothing. */
	public static Uri prepareUri(Uri uri, int code)
	{
		return uri;
	}

	/** The URI to open outside the app. */
	public static Uri toExternalUri(Uri uri)
	{
		return uri;
	}
}
