/*
 * Holds static state that all users of this class share: a receiver for player state broadcasts, a
 * broadcast manager, a capture flag and the captured item. While pendingCapture is set, the next
 * Paused broadcast stores its current-item extra in currentItem and clears the flag.
 */
package com.valvoria.school;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase
{
    static AudioServiceReceiver audioReceiver;
    static android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    static boolean pendingCapture;
    static AudioItem currentItem;

    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
                return;

            if ("com.valvoria.school.broadcast.STATE_CHANGED".equals(intent.getAction()))
            {
                String stateText = intent.getStringExtra("com.valvoria.school.extra.STATE");
                // The state extra must exactly name a PlayerState constant; valueOf throws for any
                // other text.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);

                switch (state)
                {
                    case Paused:
                        if (pendingCapture)
                        {
                            currentItem = intent.getParcelableExtra("com.valvoria.school.extra.CURRENT_ITEM");
                            pendingCapture = false;
                        }

                        break;

                    default:
                        break;
                }
            }
        }
    }
}
