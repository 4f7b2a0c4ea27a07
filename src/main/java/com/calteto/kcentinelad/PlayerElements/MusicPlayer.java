/*
 * Holds the playback flags and the last fetched track metadata in static fields shared across the
 * app, and turns play and stop requests into start commands for PlayerService. isStarted is set
 * before each command is sent, because the service reads it to decide whether to rebuild its
 * player.
 */
package com.calteto.kcentinelad.PlayerElements;

import android.content.Context;
import android.content.Intent;

import com.calteto.kcentinelad.Services.PlayerService;

public class MusicPlayer {
    private static String radioName = "";
    private static String trackTitle = "";
    private static String artistName = "";
    private static String CoverURL;
    public static boolean isStarted = false;
    private static boolean isWorking = true;

    public static boolean isWorking() {
        return isWorking;
    }

    public static void setIsWorking(boolean isWorking) {
        MusicPlayer.isWorking = isWorking;
    }


    public static String getRadioName() {
        return MusicPlayer.radioName;
    }

    public static void setRadioName(String radioName) {
        MusicPlayer.radioName = radioName;
    }

    public static String getTrackTitle() {
        return MusicPlayer.trackTitle;
    }

    public static void setTrackTitle(String trackTitle) {
        MusicPlayer.trackTitle = trackTitle;
    }

    public static String getArtistName() {
        return MusicPlayer.artistName;
    }

    public static void setArtistName(String artistName) {
        MusicPlayer.artistName = artistName;
    }

    public static String getCoverURL() {
        return MusicPlayer.CoverURL;
    }

    public static void setCoverURL(String coverURL) {
        CoverURL = coverURL;
    }

    public static boolean isStarted() {
        return isStarted;
    }

    /**
     * Cleared before the intent goes out, so onStartCommand skips rebuilding the player and stops
     * the one already playing.
     */
    public static void stopMediaPlayer(Context context) {
        MusicPlayer.isStarted = false;
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction("com.nkdroid.alertdialog.action.stopforegroundplayer");
        context.startService(intent);
    }
    /**
     * Set before the intent, so onStartCommand first builds a fresh player for the stream URL,
     * then the start action makes it play.
     */
    public static void play(Context context) {
        MusicPlayer.isWorking = true;
        MusicPlayer.isStarted = true;
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction("com.nkdroid.alertdialog.action.startforeground");
        context.startService(intent);
    }
}
