/*
 * Handles the speech engine's init callback by speaking the prepared text chunks on the toolbar's
 * engine. It sets the default locale, attaches a progress listener bound to the toolbar, and
 * queues every chunk in list order. The status argument is not checked, and at least one chunk
 * must exist because the first is read unconditionally.
 */
package app.reader.tts;

import android.speech.tts.TextToSpeech;

import java.util.List;
import java.util.Locale;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final List<String> utterances;
    public final ToolbarView toolbar;

    @Override
    public final void onInit(int status) {
        toolbar.tts.setLanguage(Locale.getDefault());
        toolbar.tts.setOnUtteranceProgressListener(new TtsProgressListener(toolbar));
        // The first chunk flushes anything queued; the rest are appended in order.
        toolbar.tts.speak(utterances.get(0), TextToSpeech.QUEUE_FLUSH, null, "");
        for (int index = 1; index < utterances.size(); ++index) {
            toolbar.tts.speak(utterances.get(index), TextToSpeech.QUEUE_ADD, null, "");
        }
    }

    public TtsInitListener(ToolbarView toolbarView, List<String> utterances) {
        this.toolbar = toolbarView;
        this.utterances = utterances;
    }
}
