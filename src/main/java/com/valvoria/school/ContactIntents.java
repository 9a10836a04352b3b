/*
 * Builds and starts intents that leave the app for a browser, SMS, dialer, mail or map app, or
 * that open one of the app's own screens from an in-app link. The dialer, mail and map helpers
 * catch ActivityNotFoundException and show a toast. openUrl lets that exception reach the caller,
 * and launchUri turns it into false.
 */
package com.valvoria.school;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class ContactIntents
{
	/** The page extra the web screens read: a path under assets/<screen>/, e.g. "/about.html". */
	public static final String EXTRA_NAVIGATION_PAGE = "com.valvoria.school.NAVIGATION_PAGE";

	private ContactIntents()
	{
	}

	/** Opens the URL in an outside app; ActivityNotFoundException reaches the caller. */
	public static void openUrl(Context context, String url)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** An intent that writes a message to the number of an sms: or smsto: URI (?body= becomes its text). */
	public static Intent createSmsIntent(Uri uri, String scheme)
	{
		String part = uri.getSchemeSpecificPart();
		if (part == null)
			part = "";
		String body = null;
		// Example: sms:555?body=Hi%20there gives the number 555 and the body "Hi there"; with
		// several body= parameters the last one wins, and the query is cut off before the number
		// is used.
		int queryStart = part.indexOf('?');
		if (queryStart >= 0)
		{
			for (String param : part.substring(queryStart + 1).split("&"))
			{
				if (param.startsWith("body="))
					body = Uri.decode(param.substring("body=".length()));
			}
			part = part.substring(0, queryStart);
		}
		if (part.startsWith("//"))
			part = part.substring(2);

		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", part, null));
		if (body != null)
			intent.putExtra("sms_body", body);
		return intent;
	}

	/**
	 * Opens the screen an in-app link names: andromo://<screen class relative to the package>/<page>.
	 * The page, if any, goes to the screen as EXTRA_NAVIGATION_PAGE. Returns false when no such
	 * screen exists.
	 */
	public static boolean launchUri(Activity activity, Uri uri)
	{
		String screen = uri.getHost();
		if (screen == null || screen.length() == 0)
			return false;
		// Restores the spelling of the matching array entry when the link uses a different letter
		// case, so the class name is found; with no match the host is used as it is.
		for (String entry : activity.getResources().getStringArray(R.array.activity_000_classes))
		{
			if (entry.equalsIgnoreCase(screen))
				screen = entry;
		}

		Class<?> screenClass;
		try
		{
			screenClass = Class.forName(activity.getPackageName() + "." + screen);
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
		// Only Activity subclasses are started; any other class of the package gives false.
		if (!Activity.class.isAssignableFrom(screenClass))
			return false;

		Intent intent = new Intent(activity, screenClass);
		String page = uri.getPath();
		// A path of just "/" carries no page, so the extra is set only for longer paths.
		if (page != null && page.length() > 1)
			intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
		try
		{
			activity.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
	}

	public static void dialPhone(Context context, String number)
	{
		try
		{
			context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(context, R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
		}
	}

	public static void sendEmail(Context context, String to, String subject, String body)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
		// subject and body must not be null; empty ones add no extra.
		if (subject.length() > 0)
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (body.length() > 0)
			intent.putExtra(Intent.EXTRA_TEXT, body);
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
		}
	}

	/** A map at "lat,lng", the pin labelled. */
	public static void showMapCoordinates(Context context, String coordinates, String label)
	{
		// Example: coordinates "12.5, 7.25" and label Gate give q=12.5,7.25(Gate); the encoding
		// keeps commas and parentheses and escapes everything else, spaces in the label included.
		String query = coordinates.replace(" ", "");
		if (label != null && label.length() > 0)
			query += "(" + label + ")";
		showMap(context, Uri.parse("geo:0,0?q=" + Uri.encode(query, ",()")));
	}

	/** A map search for the address. */
	public static void showMapAddress(Context context, String address, String label)
	{
		showMap(context, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
	}

	private static void showMap(Context context, Uri geoUri)
	{
		try
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, geoUri));
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(context, R.string.no_app_found_to_open_map_location, Toast.LENGTH_SHORT).show();
		}
	}
}
