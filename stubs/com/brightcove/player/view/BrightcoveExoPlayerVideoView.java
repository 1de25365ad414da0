// Stand-in for the Brightcove player SDK (not available here): a plain VideoView that plays the
// file of the video added to it.
package com.brightcove.player.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.brightcove.player.model.Video;

public class BrightcoveExoPlayerVideoView extends VideoView {

    public BrightcoveExoPlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(Video video) {
        // This replaces any earlier video, where the SDK's add appends it to the view's playlist.
        setVideoURI(Uri.fromFile(video.file));
    }
}
