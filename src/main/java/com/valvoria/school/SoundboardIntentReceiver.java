/*
 * Receives broadcasts and takes no action on any of them.
 */
package com.valvoria.school;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	public SoundboardIntentReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
