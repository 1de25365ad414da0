/*
 * Wraps a MediaPlayer inside a MediaController and forwards the controller's playback calls
 * straight to that player, so the same object is both the control bar and its own
 * MediaPlayerControl. When the player reports it is prepared, it starts playing and shows the bar.
 * Seeking backward and forward is reported as unsupported, though seekTo still forwards to the
 * player.
 */
package app.pdf.reader.core.view.media;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.widget.MediaController;

public final class MediaControls extends MediaController implements MediaController.MediaPlayerControl {

    public static final String TAG = MediaControls.class.getSimpleName();

    public final MediaPlayer player = new MediaPlayer();

    public String source = "";

    public MediaControls(final Context context) {
        super(context, false);

        // Registering itself as the control target ties the bar's buttons to the methods below.
        setMediaPlayer(this);
        setBackgroundColor(Color.BLACK);

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer player) {
                player.start();
                // The bar hides again after 5000 ms without interaction.
                show(5000);
            }
        });
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    @Override
    public int getBufferPercentage() {
        // Reports playback progress rather than buffering: at position 30000 of 60000 ms it
        // returns 50.
        return (int) ((float) player.getCurrentPosition() / player.getDuration() * 100);
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(final int seekTo) {
        player.seekTo(seekTo);
    }

    @Override
    public void start() {
        player.start();
    }
}
