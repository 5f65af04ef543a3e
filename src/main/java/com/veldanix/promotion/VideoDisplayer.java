package com.veldanix.promotion;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;

/**
 * Wraps the MediaPlayer of one video file: the interstitial draws on a SurfaceHolder, the square
 * on a Surface.
 */
public class VideoDisplayer {
    private final String path;
    private final Context context;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private boolean prepared = false;

    public VideoDisplayer(String path, Context context) {
        this.path = path;
        this.context = context;
    }

    /**
     * Creates the player on the file. The square loops its video, the interstitial plays it once.
     */
    public void SetupMediaPlayer(boolean loop) throws IOException {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(context, Uri.fromFile(new File(path)));
        mediaPlayer.setLooping(loop);
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Prepares asynchronously; the listener starts the playback once the player is prepared.
     */
    public void PrepareAndStartMediaPlayer(MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            listener.onPrepared(mp);
        });
        mediaPlayer.prepareAsync();
    }

    public void InterstitialSetup(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
        mediaPlayer.start();
    }

    public void StartMediaPlayer(SurfaceHolder holder) {
        InterstitialSetup(holder);
    }

    public void SquareSetup(Surface surface) {
        this.surface = surface;
        mediaPlayer.setSurface(surface);
    }

    public void start() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void ReleaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        prepared = false;
    }
}
