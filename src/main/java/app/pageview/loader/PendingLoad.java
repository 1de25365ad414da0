/*
 * Queue task that loads a single tile. When loadTile's completion callback fires, it detaches from
 * its queue and lets the queue dispatch the next task. Cancelling removes it from the queue only
 * if it has not yet started.
 */
package app.pageview.loader;

import pdf.reader.util.CallbackQueue;

public class PendingLoad extends CallbackQueue.QueuedTask {
	public final BitmapLoader loader;
	public final BitmapLoader.TileTarget target;
	
	public PendingLoad(BitmapLoader loader, BitmapLoader.TileTarget target) {
		super();
		this.loader = loader;
		this.target = target;
	}
	
	@Override public void execute() {
		this.loader.loadTile(this.target, new Runnable() {
			@Override public void run() {
				PendingLoad.this.target.pendingLoad = null;
				CallbackQueue queue = PendingLoad.this.owner;
				if (queue != null) {
					PendingLoad.this.owner = null;
					PendingLoad.this.started = false;
					// Clearing running before dispatchNext lets the queue start the next task.
					queue.running = false;
					queue.dispatchNext();
				}
			}
		});
	}
	
	@Override public void cancel() {
		this.target.pendingLoad = null;
		if (!this.started && this.owner != null) {
			this.owner.queue.remove(this);
			this.owner = null;
		}
	}
}
