package pdf.reader.view;

import android.os.Message;

import java.util.TimerTask;

import app.pageview.container.RenderContainer;
import pdf.reader.view.render.renderers.SparkRenderer;

/**
 * Timer task of a spark flash: it starts the flash on the given boxes, then each run moves it on
 * and asks the page view for a redraw (message arg1 42), until the flash is over.
 */
public class SparkAnimationTask extends TimerTask {

    public final SparkRenderer renderer;
    public final ReaderView.InvalidateHandler handler;

    public SparkAnimationTask(RenderContainer.Renderer renderer, int[] boxHashes, ReaderView.InvalidateHandler handler) {
        this.renderer = (SparkRenderer) renderer;
        this.handler = handler;
        this.renderer.start(boxHashes);
    }

    @Override
    public void run() {
        boolean running = renderer.tick();
        Message message = handler.obtainMessage();
        message.arg1 = 42;
        handler.sendMessage(message);
        if (!running) {
            cancel();
        }
    }
}
