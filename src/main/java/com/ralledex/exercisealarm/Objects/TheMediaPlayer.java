/*
 * Keeps two static MediaPlayers, a tick sound and a ding sound, loaded from raw resources and
 * shared app-wide. initMediaPlayers must run before any play or get call, and releaseMediaPlayers
 * releases both players and sets them to null. After that, play calls throw until init runs again.
 */
package com.ralledex.exercisealarm.Objects;

import android.content.Context;
import android.media.MediaPlayer;

import com.ralledex.exercisealarm.R;

public class TheMediaPlayer {

    private static MediaPlayer mMediaPlayer;
    private static MediaPlayer dMediaPlayer;


    public static void initMediaPlayers(Context context) {
        mMediaPlayer = MediaPlayer.create(context, R.raw.tick);
        dMediaPlayer = MediaPlayer.create(context, R.raw.ding);
    }

    public static void releaseMediaPlayers() {
        mMediaPlayer.release();
        mMediaPlayer = null;
        dMediaPlayer.release();
        dMediaPlayer = null;
    }

    /**
     * Returns only the tick player, or null before init or after release.
     */
    public static MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public static void playDingSound() {
        dMediaPlayer.start();
        // Rewinding on completion lets the next start replay the sound from the beginning; the
        // listener is replaced on every call.
        dMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                dMediaPlayer.seekTo(0);
            }
        });
    }

    public static void playTickSound() {
        mMediaPlayer.start();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mMediaPlayer.seekTo(0);
            }
        });
    }
}
