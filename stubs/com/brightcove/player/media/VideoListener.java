// Stand-in for the Brightcove player SDK (not available here): receives a catalog lookup's result.
package com.brightcove.player.media;

import com.brightcove.player.model.Video;

public interface VideoListener {
    void onVideo(Video video);

    void onError(String message);
}
