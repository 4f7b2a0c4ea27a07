package com.calteto.kcentinelad.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calteto.kcentinelad.PlayerElements.MusicPlayer;
import com.calteto.kcentinelad.Utils.ToastCreator;

/**
 * Pauses playback when a wired headset is unplugged.
 */
public class HeadsetReceiver extends BroadcastReceiver {
    private boolean notRunWhenStart = true;
    @Override
    public void onReceive(Context context, Intent intent) {
         // Registering for ACTION_HEADSET_PLUG immediately delivers the last sticky broadcast, so
         // the first call after registration is skipped as stale.
         if(notRunWhenStart){
             notRunWhenStart = false;
         } else {
             if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                 new ToastCreator(context);
                 // State 0 means the headset was unplugged
                 if (intent.getIntExtra("state", -1) == 0) {
                     try {
                         // The stop button's stop: isStarted is cleared first, so the service
                         // stops the playing stream, not a new one, and stays alive while the
                         // notification is removed.
                         MusicPlayer.stopMediaPlayer(context);

                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                 }
             }
         }
    }
}
