/*
 * Drives the play/stop button and the player service, and follows the icons, the foreground
 * notification and the chronometer. A tap while offline is also covered, along with the
 * notification's reopen intent. Most tests launch the app and wait for the stop icon that marks a
 * playing stream. One test calls the service without launching.
 */
package com.calteto.kcentinelad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Chronometer;

import com.calteto.kcentinelad.PlayerElements.MusicPlayer;
import com.calteto.kcentinelad.Services.PlayerService;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    /**
     * Name and slogan as the screen shows them when nothing is playing, joined like screen text.
     */
    private String station() {
        return host.app.getString(R.string.radio_name) + " / " + host.app.getString(R.string.radio_slogan);
    }

    @Test
    public void autoPlayLoadsThenPlaysInTheForeground() {
        MainActivity main = host.launch();
        // Auto-play first shows the cloud icon and disables the button until the stream is ready.
        host.runUntil(() -> host.button().equals("ic_cloud"), 5);
        assertFalse(MainActivity.BtnPlayStop.isEnabled());

        host.runUntil(() -> host.button().equals("ic_stop"), 30);
        assertTrue(MainActivity.BtnPlayStop.isEnabled());
        // Foreground notification id 1 shows the station name and slogan, with the progress
        // drawable as its picture.
        assertEquals(1, shadowOf(host.service).getLastForegroundNotificationId());
        assertEquals(station() + " / progress", host.notificationText(shadowOf(host.service).getLastForegroundNotification()));
        Chronometer chronometer = main.findViewById(R.id.cmTimer);
        // Half a second of play moves the chronometer off 00:00.
        host.runFor(0.5);
        assertNotEquals("00:00", chronometer.getText().toString());
    }

    @Test
    public void secondTapStopsAndAThirdPlaysAgain() {
        MainActivity main = host.launch();
        host.runUntil(() -> host.button().equals("ic_stop"), 30);
        // Kept so the test can check this exact player after a later replay.
        SimpleExoPlayer player = PlayerService.player2;

        // Stopping leaves the player idle and removes notification 1. It leaves the foreground
        // state, puts the station texts and logo back, and resets the timer to 00:00.
        MainActivity.BtnPlayStop.performClick();
        host.runUntil(() -> host.button().equals("ic_play"), 10);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertNull(host.notification());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertEquals(station(), MainActivity.radioTitle.getText() + " / " + MainActivity.radioTrack.getText());
        assertEquals("logo", host.picture(MainActivity.coverImage));
        assertEquals("00:00", main.<Chronometer>findViewById(R.id.cmTimer).getText().toString());

        // A third tap plays with a new player. The stopped player's playback thread has ended,
        // which shows it was released.
        MainActivity.BtnPlayStop.performClick();
        host.runUntil(() -> host.button().equals("ic_stop"), 30);
        assertTrue(host.notification() != null && MusicPlayer.isStarted());
        assertFalse("the stopped player is released", player.getPlaybackLooper().getThread().isAlive());
    }

    @Test
    public void stopActionsRemoveTheNotificationEvenBeforeAnyMetadata() {
        // Calls the service without launching the app and with empty metadata, so nothing else
        // shows a notification.
        host.service.showNotification("", "");
        // MusicPlayer's stop removes the notification and leaves the foreground state, but does
        // not stop the service.
        MusicPlayer.stopMediaPlayer(host.app);
        host.step(0);
        assertNull(host.notification());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertFalse(shadowOf(host.service).isStoppedBySelf());

        host.service.showNotification("", "");
        // The stopforeground action removes the notification and also stops the service itself.
        host.app.startService(new Intent(host.app, PlayerService.class).setAction("com.nkdroid.alertdialog.action.stopforeground"));
        host.step(0);
        assertNull(host.notification());
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }

    @Test
    public void withNoNetworkATapOnlySaysSo() {
        // The network is removed before launch, so auto-play and the tap both find no connection.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.launch();
        host.runFor(1);
        MainActivity.BtnPlayStop.performClick();
        host.step(0);
        // Two toasts in all by now, and the latest is the no-connection message. No player is ever
        // built, and the button stays on play.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No hay conexion activa a internet!", ShadowToast.getTextOfLatestToast());
        assertFalse(MusicPlayer.isStarted());
        assertNull(PlayerService.player2);
        assertEquals("ic_play", host.button());
    }

    @Test
    public void theNotificationReopensTheMainScreen() {
        host.launch();
        host.runUntil(() -> host.button().equals("ic_stop"), 30);
        // The tap target is MainActivity with CLEAR_TOP and SINGLE_TOP. AppHost hands such an
        // intent to the top MainActivity as a new intent instead of opening another one.
        Intent reopen = shadowOf(host.notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, reopen.getFlags());
    }
}
