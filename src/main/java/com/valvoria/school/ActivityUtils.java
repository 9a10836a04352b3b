/*
 * Maps screens to their entries in R.array.activity_000_classes and back. One method finds a
 * screen's position by comparing fully qualified class names; the other turns a position into a
 * title string found by name, falling back to the app label.
 */
package com.valvoria.school;

import android.app.Activity;
import android.content.Context;

public final class ActivityUtils
{
	private ActivityUtils()
	{
	}

	/** This screen's place in R.array.activity_000_classes, or -1 when it is not listed. */
	public static int getClassIndex(Activity activity)
	{
		String name = activity.getClass().getName();
		String prefix = activity.getPackageName() + ".";
		String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
		for (int index = 0; index < classNames.length; ++index)
		{
			// Entries are relative to the package, so the screen com.valvoria.school.Foo matches
			// the entry Foo.
			if (name.equals(prefix + classNames[index]))
				return index;
		}
		return -1;
	}

	/**
	 * The display name (the <class>_activity_title string) of the screen at this place in
	 * R.array.activity_000_classes; the app's name when there is none.
	 */
	public static String getActivityName(Context context, int classIndex)
	{
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (classIndex >= 0 && classIndex < classNames.length)
		{
			int id = context.getResources().getIdentifier(classNames[classIndex] + "_activity_title", "string", context.getPackageName());
			// getIdentifier gives 0 when the string does not exist, so the code falls through to
			// the app label.
			if (id != 0)
				return context.getString(id);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
