/*
 * Checks how the player reacts to phone calls and headset broadcasts while the stream plays. Each
 * test launches the app through its own AppHost, waits for the stop icon that marks playback, then
 * drives the shadow telephony or a headset broadcast. It asserts on the shared player2 and the
 * toast count.
 */
package com.calteto.kcentinelad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.calteto.kcentinelad.Services.PlayerService;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallsAndHeadsetTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own host and service.
     */
    private final AppHost host = new AppHost();

    @After
    public void close() {
        // Stops playback and resets static state that the next test would otherwise inherit.
        host.close();
    }

    @Test
    public void aCallMutesThePlayingStreamAndGivesItsVolumeBack() {
        host.launch();
        ShadowTelephonyManager phone = shadowOf(host.app.getSystemService(TelephonyManager.class));
        // A call that rings and ends before playback starts must not keep the stream from
        // starting.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.runUntil(() -> host.button().equals("ic_stop"), 30);
        // 0.5 differs from the default full volume, so a restore to the earlier level is told
        // apart from a reset.
        PlayerService.player2.setVolume(0.5f);

        // Idle with no call before it leaves the volume as it is.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(0.5f, PlayerService.player2.getVolume(), 0);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(0f, PlayerService.player2.getVolume(), 0);
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(0f, PlayerService.player2.getVolume(), 0);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(0.5f, PlayerService.player2.getVolume(), 0);
    }

    @Test
    public void unplugStopsThePlayingStreamAfterTheStickyStateIsSkipped() {
        host.launch();
        host.runUntil(() -> host.button().equals("ic_stop"), 30);
        // The sticky unplugged state that AppHost broadcast before launch must not produce a
        // toast.
        assertEquals(0, ShadowToast.shownToastCount());
        SimpleExoPlayer player = PlayerService.player2;

        // Plugging in shows one toast and keeps the stream playing.
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.runFor(0.2);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("ic_stop", host.button());

        // Unplugging shows a second toast and stops the stream. The same player object stays in
        // place, idle, and notification 1 is gone.
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        host.runUntil(() -> host.button().equals("ic_play"), 10);
        assertEquals(2, ShadowToast.shownToastCount());
        assertSame(player, PlayerService.player2);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertNull(host.notification());
    }
}
