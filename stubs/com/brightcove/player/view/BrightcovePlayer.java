// Stand-in for the Brightcove player SDK (not available here): the activity base of a player
// screen.
package com.brightcove.player.view;

import android.app.Activity;

public class BrightcovePlayer extends Activity {
}
