/*
 * Base class for the app's screens. onCreate prepares the connectivity context, lets the subclass
 * build its layout, shows the Up arrow on detail or parent-reachable screens, and posts
 * onDelayedAdLoad to run after creation finishes. onPostCreate then passes the toolbar colours to
 * the subclass. Up from the toolbar always finishes the screen, and non-detail screens first bring
 * HomeActivity forward.
 */
package com.valvoria.school;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs before the subclass's setContentView, so code run while building the screen finds
		// ConnectivityUtils initialised.
		ConnectivityUtils.init(this);

		setContentView();

		if (isToolbarEnabled())
		{
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}

		// Posting to this thread's looper defers the hook until the current message, the rest of
		// activity start-up included, has been handled.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * The toolbar colours go to the screen once its own onCreate has run (the screens look up
	 * views they inflate there): the bar colour is the theme's colorPrimary, the title colour the
	 * text colour of the toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled())
		{
			TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
			// The fallback colour is used when the theme does not set colorPrimary.
			int toolbarColor = a.getColor(0, 0xFF212121);
			// TypedArrays are pooled, and recycle hands this one back.
			a.recycle();
			int toolbarTheme = DeviceUtils.getThemeResId(this, R.attr.toolbar_theme);
			// Without a toolbar_theme attribute (id 0), the title colour comes from this
			// activity's own theme.
			int titleTextColor = DeviceUtils.getTextColor(toolbarTheme != 0 ? DeviceUtils.getThemedContext(this, toolbarTheme) : this);
			onToolbarSwatchReady(toolbarColor, titleTextColor);
		}
	}

	/** Ad hook, called once after onCreate; no ads here. */
	public void onDelayedAdLoad()
	{
	}

	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor)
	{
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			if (!isDetailActivity())
			{
				Intent intent = new Intent(this, HomeActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity in the task and closes
				// the screens above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			// Detail screens only close, which returns to whatever screen opened them.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Up leads to the launcher when the screen is one of the top-level screens listed in
	 * getParentClassNamesArray() (class names relative to the package).
	 */
	public static class ParentReachability
	{
		public boolean isReachable(AndromoActivity activity, String style)
		{
			String name = activity.getClass().getName();
			String prefix = activity.getPackageName() + ".";
			// Example: the screen com.valvoria.school.Foo is reachable when the array holds the
			// entry Foo.
			for (String entry : activity.getParentClassNamesArray())
			{
				if (name.equals(prefix + entry))
					return true;
			}
			return false;
		}
	}
}
