package com.evdarix.lib.pdfreader.ui.brightcove;

import android.util.Log;

import com.brightcove.player.media.VideoListener;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;

/**
 * Listener for handling video load events - success and / or error.
 */
public class VideoLoadListener implements VideoListener {

    /**
     * Reference to the video view.
     */
    public final BrightcoveExoPlayerVideoView videoView;

    /**
     * Constructor.
     *
     * @param videoView video view to work with
     */
    public VideoLoadListener(final BrightcoveExoPlayerVideoView videoView) {
        this.videoView = videoView;
    }

    /**
     * On error callback.
     *
     * @param message error message
     */
    @Override
    public void onError(String message) {
        // Errors are only logged. The view stays empty and the activity stays open.
        Log.e(BrightCoveActivity.TAG, "Error during Brightcove video load: " + message);
    }

    /**
     * On video callback. Add video to the video view and starts it.
     *
     * @param video video to be added to the video view
     */
    @Override
    public void onVideo(Video video) {
        // The video must be added before start(), so the view has something to play.
        videoView.add(video);
        videoView.start();
    }
}
