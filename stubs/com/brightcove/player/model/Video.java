// Stand-in for the Brightcove player SDK (not available here): a video of the catalog and its
// local file.
package com.brightcove.player.model;

import java.io.File;

public class Video {
    public final String id;
    public final File file;

    public Video(String id, File file) {
        this.id = id;
        this.file = file;
    }
}
