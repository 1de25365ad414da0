package com.evdarix.lib.pdfreader.ui.brightcove;

import android.os.Bundle;
import android.util.Log;

import com.brightcove.player.media.Catalog;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.brightcove.player.view.BrightcovePlayer;
import com.calvelio.wkpharma.R;

/**
 * Plays one Brightcove video. The intent extras EXTRA_API_KEY and EXTRA_VIDEO_ID select it.
 * Without an API key the activity closes at once.
 */
public final class BrightCoveActivity extends BrightcovePlayer {

    /**
     * Tag for logging.
     */
    public static final String TAG = BrightCoveActivity.class.getSimpleName();

    /**
     * On create callback. Creates the UI.
     *
     * @param savedInstanceState instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // Creates the content view.
        setContentView(R.layout.activity_brightcove);

        // Creates the Brightcove video view.
        BrightcoveExoPlayerVideoView videoView = (BrightcoveExoPlayerVideoView) findViewById(
                R.id.brightcove_video_view);

        // Extras are null when the activity is started without any, so the key lookup is guarded.
        String apiKey = extras != null
                ? extras.getString("EXTRA_API_KEY")
                : null;

        // Only the API key is checked. A null video id still reaches the catalog lookup.
        if (apiKey != null) {
            // Creates the Catalog.
            Catalog catalog = new Catalog(apiKey);

            // Gets the video id from the configured bundle.
            String videoId = extras.getString("EXTRA_VIDEO_ID");

            // Finds the right Video given id and load it when in the successful completion handler.
            catalog.findVideoByID(videoId, new VideoLoadListener(videoView));
        } else {
            Log.d(TAG, "Brightcove API key is null in activity bundle");
            // Closes the activity, since there is nothing to load without a key.
            finish();
        }
    }

}
