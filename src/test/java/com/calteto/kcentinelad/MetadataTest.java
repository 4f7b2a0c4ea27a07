package com.calteto.kcentinelad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkDispatcher;
import com.calteto.kcentinelad.PlayerElements.MusicPlayer;
import com.calteto.kcentinelad.Services.PlayerService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MetadataTest {
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    /**
     * Title and track as they appear on screen, joined the same way notificationText() joins its
     * parts.
     */
    private String screen() {
        return MainActivity.radioTitle.getText() + " / " + MainActivity.radioTrack.getText();
    }

    @Test
    public void aPollPutsTheStationsArtistAndTrackOnScreenAndInTheNotification() throws Exception {
        host.launch();
        String station = host.app.getString(R.string.radio_name);
        // The notification text must begin with the same title and track as the screen. The
        // picture part after it is not checked.
        host.runUntil(() -> MusicPlayer.isStarted() && !MainActivity.radioTitle.getText().toString().equals(station)
                && String.valueOf(host.notificationText()).startsWith(screen() + " / "), 45);
        String playlist = Files.readString(Path.of("stubs/playlist.tsv"));
        assertTrue(screen(), playlist.contains("\n" + screen().replace(" / ", "\t") + "\t"));
    }

    @Test
    public void sinInformacionShowsTheStationNameAndSlogan() {
        host.launch();
        host.runUntil(MusicPlayer::isStarted, 5);
        // Sets the player's stored metadata as a reply with no information would. lastTrack is set
        // back to "init", as close() does, before setTextMetadata is called directly.
        MusicPlayer.setArtistName("Sin informacion");
        MusicPlayer.setTrackTitle("Sin informacion");
        MusicPlayer.setCoverURL("http://" + host.app.getString(R.string.radio_server) + ":" + host.app.getString(R.string.radio_port) + "/covers/sol.png");
        MainActivity.lastTrack = "init";
        MainActivity.setTextMetadata(host.app, "Sin informacion", "Sin informacion");

        // "Sin informacion" in both fields puts the station name and slogan on screen instead.
        String station = host.app.getString(R.string.radio_name) + " / " + host.app.getString(R.string.radio_slogan);
        assertEquals(station, screen());
        assertTrue(host.notificationText().startsWith(station + " / "));
    }

    @Test
    public void aReplyWithoutTheKeysChangesNothingAndPollsShareOneQueue() {
        host.launch();
        // Waits until a first track has been recorded. The regular timer is then stopped so no
        // poll overwrites what this test checks.
        host.runUntil(() -> !MainActivity.lastTrack.equals("init"), 30);
        host.main().StopTimerMetadata();
        String shown = screen(), artist = MusicPlayer.getArtistName();

        // Requests sid 2, whose reply lacks the keys, so the screen and stored artist must not
        // change.
        PlayerService.GetMetadata(host.app, host.app.getString(R.string.radio_server), host.app.getString(R.string.radio_port), 2, "false");
        // The parse failure is logged under LastFMERROR, which marks that the reply was handled.
        host.runUntil(() -> !ShadowLog.getLogsForTag("LastFMERROR").isEmpty(), 10);
        assertEquals(shown, screen());
        assertEquals(artist, MusicPlayer.getArtistName());
        assertTrue(MusicPlayer.isStarted());
        // A Volley RequestQueue starts four NetworkDispatcher threads by default. Exactly four
        // means every poll went through one shared queue.
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count());
    }
}
