/*
 * Static helpers that sort links by scheme (app, web, phone) and turn them into display text. Each
 * dereferences its argument, so null input throws a NullPointerException.
 */
package com.valvoria.school;

import android.net.Uri;

public final class UriUtils
{
	/** Scheme of in-app links: andromo://<screen class relative to the package>/<page>. */
	public static final String APP_SCHEME = "andromo";

	private UriUtils()
	{
	}

	public static boolean isAppUri(Uri uri)
	{
		// equalsIgnoreCase(null) is false, so a uri without a scheme is not an app uri.
		return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
	}

	/** The URI as text for messages. */
	public static String getDisplayText(Uri uri)
	{
		// Decodes percent escapes, so %20 shows as a space.
		return Uri.decode(uri.toString());
	}

	/** The URI text without its http:// or https:// prefix. */
	public static String formatForDisplay(String url)
	{
		if (url.startsWith("http://"))
			return url.substring("http://".length());
		if (url.startsWith("https://"))
			return url.substring("https://".length());
		return url;
	}

	/** A tel: URI holding just the number (tel:123 and tel://123 both give tel:123). */
	public static Uri toPhoneUri(Uri uri)
	{
		String number = uri.getSchemeSpecificPart();
		if (number == null)
			number = "";
		if (number.startsWith("//"))
			number = number.substring(2);
		return Uri.fromParts("tel", number, null);
	}

	/** http, https and file URIs load in the WebView. */
	public static boolean isWebUri(Uri uri)
	{
		String scheme = uri.getScheme();
		// A null scheme matches none of the three.
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
	}
}
