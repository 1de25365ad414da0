package app.reader.tts;

import android.speech.tts.TextToSpeech;

import java.util.List;
import java.util.Locale;

/**
 * Queues the prepared chunks once the speech engine has finished initialising.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final List utterances;
    public final ToolbarView toolbar;

    @Override
    public final void onInit(int status) {
        ToolbarView toolbar = this.toolbar;
        List utterances = this.utterances;
        toolbar.tts.setLanguage(Locale.getDefault());
        toolbar.tts.setOnUtteranceProgressListener(new TtsProgressListener(toolbar));
        // The first chunk flushes anything queued (0 is QUEUE_FLUSH); the rest are appended in
        // order (1 is QUEUE_ADD).
        toolbar.tts.speak((CharSequence) utterances.get(0), 0, null, "");
        for (int index = 1; index < utterances.size(); ++index) {
            toolbar.tts.speak((CharSequence) utterances.get(index), 1, null, "");
        }
    }

    public TtsInitListener(ToolbarView toolbarView, List list) {
        this.toolbar = toolbarView;
        this.utterances = list;
    }
}
