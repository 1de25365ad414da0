package app.reader.tts;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.View;

import com.evdarix.lib.pdfreader.PdfReader;

import java.util.ArrayList;

import app.toc.Article;

public final class SpeakClickListener implements View.OnClickListener {
    public final Context context;
    public final ToolbarView toolbar;

    @Override
    public final
    void onClick(View view) {
        Article current = this.toolbar.reader.getActivity().getCurrentArticle();
        PdfReader.Article chapter = new PdfReader.Article();
        chapter.mid = current.key;
        chapter.uri = current.uri;
        chapter.title = current.getTitle();
        String textToPlay = chapter.getContent();
        // Everything from <head> through </head> is cut, so only body markup reaches the HTML
        // parser, e.g. "a<head>x</head>b" becomes "ab". Content without a head is kept whole.
        int start = textToPlay.indexOf("<head>");
        int end = textToPlay.indexOf("</head>");
        if (start != -1 && end != -1) {
            textToPlay = String.format("%s%s", textToPlay.substring(0, start), textToPlay.substring(end + "</head>".length()));
        }
        // FROM_HTML_MODE_LEGACY exists only from API 24 (N); older devices use the one-argument
        // form.
        textToPlay = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(textToPlay, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(textToPlay)).toString();
        textToPlay = textToPlay.replace("[\\n\\r\\t]+", "");
        ArrayList<String> chunks = new ArrayList<>();
        int startIndex = 0;
        // Split the text into chunks the speech engine accepts
        while (startIndex < textToPlay.length()) {
            int endIndex = TextToSpeech.getMaxSpeechInputLength() + startIndex - 1;
            if (endIndex > textToPlay.length()) {
                endIndex = textToPlay.length();
            }
            chunks.add(textToPlay.substring(startIndex, endIndex));
            // The next chunk starts where this one ends, so no character is skipped.
            startIndex = endIndex;
        }
        // A tap while speaking stops and releases the engine instead of restarting, and the chunks
        // built above are dropped.
        if (toolbar.tts != null && (toolbar.tts.isSpeaking() || toolbar.speaking)) {
            toolbar.speaking = false;
            toolbar.refreshState();
            toolbar.tts.stop();
            toolbar.tts.shutdown();
            toolbar.tts = null;
            return;
        }
        // Speech starts only in the init callback, once the engine is ready.
        toolbar.tts = new TextToSpeech(context, new TtsInitListener(toolbar, chunks));
    }

    public SpeakClickListener(ToolbarView toolbarView, Context context) {
        this.toolbar = toolbarView;
        this.context = context;
    }
}
