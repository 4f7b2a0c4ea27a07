package com.calteto.kcentinelad.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calteto.kcentinelad.PlayerElements.MusicPlayer;
import com.calteto.kcentinelad.Services.PlayerService;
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
                         Intent intent2 = new Intent(context, PlayerService.class);
                         // Sends the same stop action as MusicPlayer.stopMediaPlayer, so the
                         // service stays alive while the notification is removed. isStarted is
                         // cleared first, so the service stops the playing stream, not a new one.
                         MusicPlayer.isStarted = false;
                         intent2.setAction("com.nkdroid.alertdialog.action.stopforegroundplayer");
                         context.startService(intent2);

                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                 }
             }
         }
    }
}
