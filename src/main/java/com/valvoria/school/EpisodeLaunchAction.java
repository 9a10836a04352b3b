/*
 * Holds an activity and a prepared intent and starts the intent when run.
 */
package com.valvoria.school;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the episode screen once the interstitial is done: AdManager.showInterstitial runs it.
 */
public class EpisodeLaunchAction implements Runnable {

	private final Activity activity;
	private final Intent intent;

	public EpisodeLaunchAction(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		// A null activity or intent, or a screen that is already finishing by the time this runs,
		// starts nothing.
		if (activity != null && intent != null && !activity.isFinishing()) {
			activity.startActivity(intent);
		}
	}
}
