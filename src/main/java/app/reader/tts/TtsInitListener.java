package app.reader.tts;

import android.speech.tts.TextToSpeech;

import java.util.List;
import java.util.Locale;

/**
 * Queues the prepared chunks once the speech engine has finished initialising.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final List utterances;
    public final ToolbarView fragment;

    @Override
    public final void onInit(int status) {
        ToolbarView fragment = this.fragment;
        List utterances = this.utterances;
        fragment.tts.setLanguage(Locale.getDefault());
        fragment.tts.setOnUtteranceProgressListener(new TtsProgressListener(fragment));
        // The first chunk flushes anything queued (0 is QUEUE_FLUSH); the rest are appended in
        // order (1 is QUEUE_ADD).
        fragment.tts.speak((CharSequence) utterances.get(0), 0, null, "");
        for (int index = 1; index < utterances.size(); ++index) {
            fragment.tts.speak((CharSequence) utterances.get(index), 1, null, "");
        }
    }

    public TtsInitListener(ToolbarView toolbarView, List list) {
        this.fragment = toolbarView;
        this.utterances = list;
    }
}
