/*
 * Draws per-page tiles over the container's display rect, with every tile rectangle stored as
 * fractions of that rect. For a two-page spread, the constructor squeezes each tile's horizontal
 * bounds into one half: the first page into 0 to 0.5 and the second into 0.5 to 1. Thumbnails and
 * icons are decoded lazily on first draw and cached on the tile. onComplete recycles them.
 */
package app.pageview.overlay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.pageview.container.RenderContainer;

import pdf.reader.util.TaskCallback;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("Convert2Diamond")
public class PageLayer implements RenderContainer.Renderer, TaskCallback {
	public final List<PageTile> pages;
	
	public final Paint paint = new Paint();
	public final RectF tileRect = new RectF(0, 0, 0, 0);
	
	public PageLayer(final List<PageTile> firstTiles, final List<PageTile> secondTiles) {
		// Example: a tile spanning 0.2 to 0.6 becomes 0.1 to 0.3 on the first page, or 0.6 to 0.8
		// on the second; the vertical bounds are unchanged.
		if (secondTiles != null) {
			this.pages = new ArrayList<PageTile>(firstTiles.size() + secondTiles.size());
			// Store page 1 tiles
			for (PageTile tile : firstTiles) {
				this.pages.add(new PageTile(
						tile.resources, tile.boxHash, new RectF(
								tile.boxBounds.left / 2f,
								tile.boxBounds.top,
								tile.boxBounds.right / 2f,
								tile.boxBounds.bottom
						),
						tile.thumbPath,
						tile.filePath,
						tile.resourceId, new RectF(
								tile.iconBounds.left / 2f,
								tile.iconBounds.top,
								tile.iconBounds.right / 2f,
								tile.iconBounds.bottom
						)
				));
			}
			// Store page 2 tiles
			for (PageTile tile : secondTiles) {
				this.pages.add(new PageTile(
						tile.resources, tile.boxHash, new RectF(
								(tile.boxBounds.left + 1f) / 2f,
								tile.boxBounds.top,
								(tile.boxBounds.right + 1f) / 2f,
								tile.boxBounds.bottom
						),
						tile.thumbPath,
						tile.filePath,
						tile.resourceId, new RectF(
								(tile.iconBounds.left + 1f) / 2f,
								tile.iconBounds.top,
								(tile.iconBounds.right + 1f) / 2f,
								tile.iconBounds.bottom
						)
				));
			}
		} else this.pages = firstTiles;
	}
	
	/**
	 * Recycles each tile's decoded thumbnail and icon when the task callback reports completion.
	 */
	@Override public void onComplete() {
		for (PageLayer.PageTile tile : this.pages) {
			if (tile.bitmap != null) tile.bitmap.recycle();
			if (tile.fileBitmap != null) tile.fileBitmap.recycle();
		}
	}
	
	@Override public void draw(RenderContainer container, Canvas canvas) {
		RectF displayRect = container.getDisplayRect();
		float width = displayRect.right - displayRect.left;
		float height = displayRect.bottom - displayRect.top;
		for (PageLayer.PageTile tile : this.pages) {
			// The repeated loadThumbnail and loadBitmap calls cost nothing after the first
			// successful decode, since the result is cached on the tile.
			if (tile.loadThumbnail() != null)
				drawTile(displayRect, tile.boxBounds, tile.shaded, tile.loadThumbnail(), canvas);
			if (tile.loadBitmap() != null)
				drawTile(displayRect, tile.iconBounds, tile.shaded, tile.loadBitmap(), canvas);
			// Draw a transparent overlay over the loading background area if the page has not loaded yet and
			// is shaded
			if (tile.shaded && tile.loadThumbnail() == null && tile.loadBitmap() == null) {
				RectF boxRect = tile.boxBounds;
				this.paint.setColor(Color.BLACK);
				this.paint.setAlpha(60);
				this.tileRect.set(
						displayRect.left + boxRect.left * width,
						displayRect.top + boxRect.top * height,
						displayRect.left + boxRect.right * width,
						displayRect.top + boxRect.bottom * height
				);
				canvas.drawRect(this.tileRect, this.paint);
			}
			// Draw the tile's fill color over the page area
			RectF boxRect = tile.boxBounds;
			this.tileRect.set(
					displayRect.left + boxRect.left * width,
					displayRect.top + boxRect.top * height,
					displayRect.left + boxRect.right * width,
					displayRect.top + boxRect.bottom * height
			);
			this.paint.setColor(tile.fillColor);
			this.paint.setAlpha(tile.fillAlpha);
			canvas.drawRect(this.tileRect, this.paint);
		}
	}
	
	/**
	 * Fractions map linearly; with a display rect at left 100 and width 800, a bound of 0.25 lands
	 * at x = 300.
	 */
	public final void drawTile(final RectF displayRect, final RectF bounds, final boolean shaded, Bitmap bitmap, Canvas canvas) {
		float width = displayRect.right - displayRect.left;
		float height = displayRect.bottom - displayRect.top;
		this.tileRect.set(
				displayRect.left + bounds.left * width,
				displayRect.top + bounds.top * height,
				displayRect.left + bounds.right * width,
				displayRect.top + bounds.bottom * height
		);
		// Paint alpha scales the bitmap's opacity: 60 out of 255 when shaded, full opacity
		// otherwise.
		if (shaded) {
			this.paint.setColor(Color.BLACK);
			this.paint.setAlpha(60);
		} else {
			this.paint.setColor(Color.TRANSPARENT);
			this.paint.setAlpha(0xff);
		}
		canvas.drawBitmap(bitmap, null, this.tileRect, this.paint);
	}
	
	public static final class PageTile {
		public final Resources resources;
		public final int boxHash;
		/**
		 * Fractions of the display rect, not pixels.
		 */
		public final RectF boxBounds, iconBounds;
		public final int resourceId;
		public final String filePath, thumbPath;
		public boolean shaded = false;
		public int fillColor = 0;
		public int fillAlpha = 0;
		/**
		 * Cached decode results; a failed decode leaves the field null, so the next call tries
		 * again.
		 */
		public Bitmap bitmap, fileBitmap;
		
		public PageTile(Resources resources, int boxHash, RectF boxBounds, String thumbPath, String filePath, int resourceId, RectF iconBounds) {
			this.resources = resources;
			this.boxHash = boxHash;
			this.boxBounds = boxBounds;
			this.filePath = filePath;
			this.resourceId = resourceId;
			this.thumbPath = thumbPath;
			this.iconBounds = iconBounds;
		}
		
		/**
		 * Tries the file path first, then the resource id, and returns null if neither is set.
		 */
		public Bitmap loadBitmap() {
			if (bitmap == null) {
				if (filePath != null) bitmap = BitmapFactory.decodeFile(filePath);
				else if (resourceId != 0) {
					bitmap = BitmapFactory.decodeResource(resources, resourceId);
					if (bitmap == null) {
						// Reached when the resource is not a decodable bitmap; the drawable is
						// rasterised instead.
						Drawable drawable = resources.getDrawable(resourceId, null);
						if (drawable == null) {
							Log.e("PageLayer", "Error during drawable embedded resource decoding...");
							return null;
						}
						// Uses a minimum of 1 pixel per side, because the intrinsic size can be
						// zero or negative.
						bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1, drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
						drawable.draw(canvas);
					}
				} else return null;
			}
			return bitmap;
		}
		
		public Bitmap loadThumbnail() {
			// Always reads thumbPath, with no null check before decoding.
			if (fileBitmap == null) fileBitmap = BitmapFactory.decodeFile(thumbPath);
			return fileBitmap;
		}
	}
}
