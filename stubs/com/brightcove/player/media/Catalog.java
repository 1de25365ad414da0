// Stand-in for the Brightcove player SDK (not available here): instead of Brightcove's servers,
// the catalog is the local folder named by the system property "brightcove.catalog.dir", where a
// video is the file whose name without extension is the video id.
package com.brightcove.player.media;

import com.brightcove.player.model.Video;

import java.io.File;

public class Catalog {
    public static final String FOLDER_PROPERTY = "brightcove.catalog.dir";

    /** The key is not checked: the local folder needs none. */
    public Catalog(String apiKey) {
    }

    /**
     * The listener is called before this returns, on the calling thread; the SDK answers later,
     * once its network request completes.
     */
    public void findVideoByID(String videoId, VideoListener listener) {
        String folder = System.getProperty(FOLDER_PROPERTY);
        File[] files = folder == null ? null : new File(folder).listFiles();
        if (files != null && videoId != null) {
            for (File file : files) {
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                if (file.isFile() && (dot < 0 ? name : name.substring(0, dot)).equals(videoId)) {
                    listener.onVideo(new Video(videoId, file));
                    return;
                }
            }
        }
        listener.onError("Video " + videoId + " not found in catalog " + folder);
    }
}
