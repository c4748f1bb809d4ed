/*
 * Plays short MP3 clips from the app's assets through one shared static MediaPlayer; each named
 * play method picks an asset path and calls playSound. playSound replaces a player that is still
 * playing, resets it, loads the asset by file descriptor, prepares asynchronously and starts
 * playback in the prepared callback. When a clip completes, or stopSound runs, the player is
 * released and the field set to null, so the next call builds a fresh one. A new clip therefore
 * cuts off the current one instead of overlapping it.
 */
package com.solnorix.etc.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Play 声音
 */

public final class SoundPlayer {

    /**
     * Shared by every call; it is null between clips once the previous clip has completed or been
     * stopped.
     */
    private static MediaPlayer player = null;

    public static void playReading(Context context) {
        SoundPlayer.playSound(context, "sound/reading.mp3");
    }

    public static void playReadSuccess(Context context) {
        SoundPlayer.playSound(context, "sound/read_success.mp3");
    }

    public static void playReread(Context context) {
        SoundPlayer.playSound(context, "sound/reread.mp3");
    }

    public static void playOpenSuccess(Context context) {
        SoundPlayer.playSound(context, "sound/open_success.mp3");
    }

    public static void playOpenFail(Context context) {
        SoundPlayer.playSound(context, "sound/open_fail.mp3");
    }

    public static void playPrinting(Context context) {
        SoundPlayer.playSound(context, "sound/printing.mp3");
    }

    public static void playChargeSuccess(Context context) {
        SoundPlayer.playSound(context, "sound/charge_success.mp3");
    }

    public static void playChooseReader(Context context) {
        SoundPlayer.playSound(context, "sound/choose_reader.mp3");
    }

    public static void playChargeFail(Context context) {
        SoundPlayer.playSound(context, "sound/charge_fail.mp3");
    }

    public static void playWarning(Context context) {
        SoundPlayer.playSound(context, "sound/waring.mp3");
    }

    //声音服务
    public static void playSound(Context context, String fileName) {
        if (SoundPlayer.player == null) {
            SoundPlayer.player = new MediaPlayer();
        }
        try {
            if (player.isPlaying()) {
                player.stop();
                player.release();
                player = null;
                player = new MediaPlayer();
            }
            // Return a player that is preparing or already holds a source to the idle state.
            player.reset();

            // An asset packed in the APK is read through a descriptor with an offset and length,
            // so setDataSource gets all three; the descriptor is closed in finally even when
            // setDataSource throws.
            AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd(fileName);
            try {
                player.setDataSource(assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getLength());
            } finally {
                assetFileDescriptor.close();
            }

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });

            // Returns at once; playback starts in onPrepared, so the caller never waits for
            // decoding.
            player.prepareAsync();

        } catch (IllegalArgumentException |
                IllegalStateException | IOException |
                SecurityException e) {

            e.printStackTrace();
        }

        // Runs even when the try failed. On completion the listener releases whatever player the
        // static field holds at that moment and clears it.
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (null != SoundPlayer.player) {
                        SoundPlayer.player.release();
                        SoundPlayer.player = null;
                    }
                }
            });
        }
    }

    /**
     * Does nothing when no player exists; otherwise stops it if it is playing, releases it and
     * clears the field, logging any error.
     */
    public static void stopSound() {
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
