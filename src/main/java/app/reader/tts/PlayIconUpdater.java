/*
 * Swaps the toolbar's speech button image each time it runs: the configuration's pause drawable
 * while the toolbar's speaking flag is set, and its play drawable otherwise, loaded with no theme.
 */
package app.reader.tts;

/**
 * Rebuilds the button icon from the toolbar's current speaking flag.
 */
public final class PlayIconUpdater implements Runnable {

    public final ToolbarView toolbar;

    @Override
    public final
    void run() {
        this.toolbar.ttsButton.setImageDrawable(this.toolbar.getResources().getDrawable(this.toolbar.speaking ?
                this.toolbar.reader.getConfiguration().getPauseTTSArticleButton() : this.toolbar.reader.getConfiguration().getPlayArticleTextButton(), null));
    }

    public PlayIconUpdater(ToolbarView toolbarView) {
        this.toolbar = toolbarView;
    }
}
