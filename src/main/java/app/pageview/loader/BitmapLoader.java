/*
 * Loads page tiles for a one- or two-page spread. It renders them on the encrypted renderer's
 * background handler into bitmaps from a shared static pool of square RGB_565 tiles. loadTile
 * chooses which page a tile falls on, works out the zoomed page image size and the tile's offset
 * inside it, and posts a DecodeTask. DecodeTask takes a pooled bitmap or allocates one, then
 * passes it with a LoadListener to renderPage. release cancels any queued load and posts the
 * tile's bitmap back into the pool on that same handler. After an out-of-memory allocation the
 * pool is emptied and the whole load is retried a second later.
 */
package app.pageview.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.material.data.Page;
import app.pdf.view.page.DoublePageView;

import pdf.reader.cache.BitmapPool;
import pdf.reader.render.EncryptedPdfRenderer;
import pdf.reader.render.PdfRenderer;
import pdf.reader.util.CallbackQueue;

@SuppressWarnings({"unused", "Convert2Diamond"})
public class BitmapLoader extends Dimens {
	// Static, so a single queue is shared by every loader instance.
	public static CallbackQueue queue;
	// Built lazily by getBitmapPool and dropped by clearPool; every bitmap in it is
	// Dimens.tileSize square.
	public static BitmapPool bitmapPool;
	
	// While this is null, loadTile does nothing and release does not hand bitmaps back to the
	// pool.
	public DoublePageView pagerView;
	
	public BitmapLoader(int viewWidth, int viewHeight, boolean orientation) {
		super(viewWidth, viewHeight, orientation);
	}
	
	// Pooling
	
	public static void clearPool() {if (bitmapPool != null) {bitmapPool.pool.clear(); bitmapPool = null;}}
	
	// The tile size is fixed when the pool is created, so a change to Dimens.tileSize only takes
	// effect after clearPool lets a new pool be built.
	public static BitmapPool getBitmapPool() {
		if (bitmapPool == null) bitmapPool = new BitmapPool(Dimens.tileSize, Dimens.tileSize, Bitmap.Config.RGB_565);
		return bitmapPool;
	}
	
	// Inherited methods
	
	@Override
	public void release(TileState state) {
		// The cast means only TileTarget states may be passed in; cancelling the queued load stops
		// a released tile from being rendered later.
		CallbackQueue.QueuedTask pendingLoad = ((TileTarget) state).pendingLoad;
		if (pendingLoad != null) pendingLoad.cancel();
		final Drawable drawable = state.drawable;
		if (drawable != null) {
			// The drawable is assumed to be a BitmapDrawable wrapping a pool bitmap.
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			state.drawable = null;
			// Recycling is posted to the background handler that DecodeTask also runs on, so adds
			// and removes on the pool happen on that handler.
			if (this.pagerView != null) EncryptedPdfRenderer.getInstance(this.pagerView.getContext()).backgroundThread.handler.post(new RecycleTask(bitmap));
		}
		state.loaded = false;
	}
	
	// Background thread work methods
	
	public void loadTile(final TileTarget target, final Runnable callback) {
		// The first block decides which page of a spread the tile centre lies on, and the second
		// block sizes the image for that page.
		if (pagerView == null) return;
		Page displayPage;
		{
			if (pagerView == null) displayPage = null; else {
				displayPage = pagerView.getFirstPage();
				if (pagerView.hasSecondPage()) {
					float width1 = pagerView.getFirstPage().info.width;
					float height1 = pagerView.getFirstPage().info.height;
					float width2 = pagerView.getSecondPage().info.width;
					float height2 = pagerView.getSecondPage().info.height;
					// Heights are equalised by scaling the shorter page up; in the else branch
					// only width2 changes, because only height1 is read afterwards.
					if (height1 < height2) {
						float ratio = height2 / height1;
						width1 *= ratio;
						height1 *= ratio;
					} else if (height1 > height2) {
						width2 *= height1 / height2;
					}
					// Calculate the scale of the page views on the screen
					float scale = Math.min(this.viewWidth / (width2 + width1), this.viewHeight / height1);
					width1 = scale * width1;
					if ((target.bounds.left + target.bounds.right) * 0.5f > width1 + this.leftMargin) displayPage = pagerView.getSecondPage();
				}
			}
		}
		// Converts the tile's zoom level into the multiplier applied to every screen size and
		// offset below.
		float scale = Dimens.scaleFor(target.zoom);
		int imageWidth, imageHeight, tileX, tileY;
		if (pagerView.hasSecondPage()) {
			float width1 = pagerView.getFirstPage().info.width;
			float height1 = pagerView.getFirstPage().info.height;
			float width2 = pagerView.getSecondPage().info.width;
			float height2 = pagerView.getSecondPage().info.height;
			if (height1 < height2) {
				float ratio = height2 / height1;
				width1 *= ratio;
				height1 *= ratio;
			} else if (height1 > height2) {
				width2 *= height1 / height2;
			}
			// Calculate the size of the page views on the screen
			float scale2 = Math.min(this.viewWidth / (width1 + width2), this.viewHeight / height1);
			width1 = width1 * scale2;
			width2 = width2 * scale2;
			// Set tile sizes, positions and bounds according to the page being displayed
			if (displayPage == pagerView.getFirstPage()) {
				// The image width for the first page is the view width minus the second page's
				// share; the tile offset is measured from the top-left margins.
				imageWidth = Math.round((this.viewWidth - width2 + this.rightMargin) * scale);
				imageHeight = Math.round((this.viewHeight + this.bottomMargin) * scale);
				tileX = Math.round((target.bounds.left - this.leftMargin) * scale);
				tileY = Math.round((target.bounds.top - this.topMargin) * scale);
			} else {
				imageWidth = Math.round((this.viewWidth - width1 + this.rightMargin) * scale);
				imageHeight = Math.round((this.viewHeight + this.bottomMargin) * scale);
				// Subtracting width1 makes tileX relative to the second page's left edge; with
				// width1 1200, no margin, scale 2 and bounds.left 1500, tileX = 600.
				tileX = Math.round((target.bounds.left - this.leftMargin - width1) * scale);
				tileY = Math.round((target.bounds.top - this.topMargin) * scale);
			}
		} else {
			// A single page fills the whole view plus the right and bottom margins.
			imageWidth = Math.round((this.viewWidth + this.rightMargin) * scale);
			imageHeight = Math.round((this.viewHeight + this.bottomMargin) * scale);
			tileX = Math.round((target.bounds.left - this.leftMargin) * scale);
			tileY = Math.round((target.bounds.top - this.topMargin) * scale);
		}
		// The actual bitmap work runs on the renderer's background handler, not on the caller's
		// thread.
		EncryptedPdfRenderer.getInstance(this.pagerView.getContext()).backgroundThread.handler.post(new DecodeTask(this, target, callback, displayPage, imageWidth, imageHeight, tileX, tileY));
	}
	
	// Runnable tasks
	
	public static class RecycleTask implements Runnable {
		private final Bitmap bitmap;
		
		public RecycleTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		
		@Override
		public void run() {
			// Goes through getBitmapPool, so after clearPool the bitmap lands in a freshly built
			// pool.
			BitmapLoader.getBitmapPool().pool.add(this.bitmap);
		}
	}
	
	// Carries everything renderPage needs, already computed by loadTile, from the calling thread
	// to the background handler.
	@SuppressWarnings("FieldCanBeLocal")
	public static class DecodeTask implements Runnable {
		public final BitmapLoader loader;
		public final TileTarget target;
		public final Runnable runnable;
		private final Page page;
		private final int imageWidth;
		private final int imageHeight;
		private final int tileX;
		private final int tileY;
		
		public DecodeTask(final BitmapLoader loader, final TileTarget target, final Runnable runnable, final Page page, int imageWidth, int imageHeight, int tileX, int tileY) {
			this.loader = loader;
			this.target = target;
			this.runnable = runnable;
			this.page = page;
			this.imageWidth = imageWidth;
			this.imageHeight = imageHeight;
			this.tileX = tileX;
			this.tileY = tileY;
		}
		
		@Override
		public void run() {
			Bitmap bitmap;
			try {
				BitmapPool pool = BitmapLoader.getBitmapPool();
				// Reuses the oldest pooled bitmap when one is available; otherwise it allocates a
				// new one at the pool's size and config.
				bitmap = pool.pool.size() > 0 ? pool.pool.remove(0) : Bitmap.createBitmap(pool.width, pool.height, pool.config);
			} catch (OutOfMemoryError e) {
				// Retry the operation later
				BitmapLoader.getBitmapPool().pool.clear();
				// Clears the pool and schedules a retry after 1000 ms; DecodeRetry reruns
				// loadTile, so the geometry is recomputed from the pager's state at that time.
				System.gc();
				EncryptedPdfRenderer.getInstance(this.loader.pagerView.getContext()).backgroundThread.handler.postDelayed(new DecodeRetry(this), 1000);
				return;
			}
			// Nothing is rendered when loadTile found no page to display.
			if (this.page != null)
				EncryptedPdfRenderer.getInstance(this.loader.pagerView.getContext()).renderPage(this.page, this.imageWidth, this.imageHeight, this.tileX, this.tileY, bitmap, new LoadListener(this));
		}
		
		/**
		 * Keeps a reference to the whole task so that the render callback can reach its loader,
		 * target and completion runnable.
		 */
		public static class LoadListener implements PdfRenderer.RenderCallback {
			public final DecodeTask decodeTask;
			
			public LoadListener(final DecodeTask decodeTask) {this.decodeTask = decodeTask;}
		}
		
		public static class DecodeRetry implements Runnable {
			private final DecodeTask decodeTask;
			
			public DecodeRetry(final DecodeTask decodeTask) {this.decodeTask = decodeTask;}
			
			@Override public void run() {this.decodeTask.loader.loadTile(this.decodeTask.target, this.decodeTask.runnable);}
		}
	}
	
	// Class declarations
	
	public static class TileTarget extends TileState {
		/**
		 * Set while a load for this tile is queued; PendingLoad clears it when the load finishes
		 * or is cancelled, and release cancels it.
		 */
		public CallbackQueue.QueuedTask pendingLoad = null;
	}
}
