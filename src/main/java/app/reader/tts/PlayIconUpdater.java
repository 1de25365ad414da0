package app.reader.tts;

/**
 * Rebuilds the button icon from the fragment's current speaking flag.
 */
public final class PlayIconUpdater implements Runnable {

    public final ToolbarView fragment;

    @Override
    public final
    void run() {
        // Reads speaking when run, so post this after changing that flag; shows pause while
        // speaking, play otherwise.
        this.fragment.ttsButton.setImageDrawable(this.fragment.getResources().getDrawable(this.fragment.speaking ?
                this.fragment.reader.getConfiguration().getPauseTTSArticleButton() : this.fragment.reader.getConfiguration().getPlayArticleTextButton(), null));
    }

    public PlayIconUpdater(ToolbarView toolbarView) {
        this.fragment = toolbarView;
    }
}
