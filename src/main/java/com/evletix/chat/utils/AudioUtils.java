package com.evletix.chat.utils;

import android.media.MediaPlayer;

public final class AudioUtils {

    /**
     * Length of an audio file in whole seconds, rounded down. 0 when the file is missing or cannot
     * be played.
     */
    public static int getDuration(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            // An unknown duration (-1) also gives 0.
            return player.getDuration() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            player.release();
        }
    }
}
