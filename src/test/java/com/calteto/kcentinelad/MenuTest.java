/*
 * Covers the options menu, the WhatsApp button and the back key. It reads the intents the app
 * starts outside itself from AppHost.outside. Exit tests wait for playback first, then answer the
 * exit dialog through its buttons.
 */
package com.calteto.kcentinelad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.calteto.kcentinelad.PlayerElements.MusicPlayer;
import com.calteto.kcentinelad.Services.PlayerService;
import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    /**
     * step(0) moves the started activities into AppHost's lists without sleeping. The latest
     * outside intent is then the one this action just started.
     */
    private Intent lastOutside() {
        host.step(0);
        return host.outside.get(host.outside.size() - 1);
    }

    /**
     * Waits for the stop icon so exit has a playing stream to stop. It returns the latest dialog,
     * which the exit menu item has just shown.
     */
    private AlertDialog exitDialog(MainActivity main) {
        host.runUntil(() -> host.button().equals("ic_stop"), 30);
        shadowOf(main).clickMenuItem(R.id.action_exit);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void shareSendsTheAppsStoreLink() {
        MainActivity main = host.launch();
        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent share = lastOutside();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text ends with a newline, the store base URL string and the package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + main.getString(R.string.gplay_base_url) + "com.calteto.kcentinelad"));
    }

    @Test
    public void confirmedExitStopsAndClosesTheApp() {
        MainActivity main = host.launch();
        exitDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming exit finishes MainActivity, and main() then turns null.
        host.runUntil(() -> host.main() == null, 10);
        assertEquals(Player.STATE_IDLE, PlayerService.player2.getPlaybackState());
        assertNull(host.notification());
        // Closing unbinds the player service's single connection.
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        // The shadow records that the app killed its own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void cancelledExitKeepsPlaying() {
        MainActivity main = host.launch();
        AlertDialog dialog = exitDialog(main);
        // "No" only dismisses the dialog. Playback, the notification and MainActivity stay.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.runFor(0.5);
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        assertEquals("ic_stop", host.button());
        assertTrue(MusicPlayer.isStarted() && host.notification() != null);
    }

    @Test
    public void whatsappOpensTheChatLink() {
        host.launch();
        // The WhatsApp button is a static field of MainActivity, clicked directly.
        MainActivity.BtnWhatsapp.performClick();
        Intent chat = lastOutside();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://api.whatsapp.com/send?phone=+50500000000", chat.getDataString());
    }

    @Test
    public void backGoesHomeAndPlaybackGoesOn() {
        MainActivity main = host.launch();
        host.runUntil(() -> host.button().equals("ic_stop"), 30);
        // Back starts the home screen instead of finishing MainActivity, so the stream and
        // notification continue.
        main.onBackPressed();
        Intent home = lastOutside();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        host.runFor(0.5);
        assertFalse(main.isFinishing());
        assertTrue(MusicPlayer.isStarted() && host.notification() != null);
    }
}
