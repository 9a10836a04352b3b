/*
 * Lists the screens named in the activity class array and opens the one tapped. Each row's title
 * is the string resource <class>_activity_title when it exists, else the raw class name. The row
 * position indexes the same array, so titles and classes stay in step.
 */
package com.valvoria.school;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class HomeActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classNames.length];
		for (int i = 0; i < classNames.length; ++i)
		{
			int id = getResources().getIdentifier(classNames[i] + "_activity_title", "string", getPackageName());
			titles[i] = id != 0 ? getString(id) : classNames[i];
		}

		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent();
				// The class name is resolved against the package at tap time; a name with no
				// matching activity makes startActivity throw ActivityNotFoundException.
				intent.setClassName(HomeActivity.this, getPackageName() + "." + classNames[position]);
				startActivity(intent);
			}
		});
		setContentView(listView);
	}
}
