/*
 * Mirrors the speech engine's utterance lifecycle into the toolbar: a start sets speaking, and
 * completion or an error clears it. Each change calls refreshState so the icon updates on the main
 * thread. Errors also log the utterance id.
 */
package app.reader.tts;

import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

public class TtsProgressListener extends UtteranceProgressListener {
    public final ToolbarView toolbar;

    public TtsProgressListener(ToolbarView toolbarView) {
        this.toolbar = toolbarView;
    }

    public void onStart(String str) {
        this.toolbar.speaking = true;
        this.toolbar.refreshState();
    }

    public void onDone(String str) {
        this.toolbar.speaking = false;
        this.toolbar.refreshState();
    }

    public void onError(String str) {
        Log.e("onError", str);
        this.toolbar.speaking = false;
        this.toolbar.refreshState();
    }
}
