/*
 * Paints solid-colour bands over the edge strips next to the displayed content. The bands are
 * computed once, on the first draw, from the attacher's translation and extra sizes, and are kept
 * in unscaled view coordinates. Every draw then maps them through the current display matrix, so
 * they follow zoom and pan.
 */
package app.pageview.overlay;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

import app.pageview.container.RenderContainer;

@SuppressWarnings({"FieldCanBeLocal", "Convert2Diamond", "unused", "WeakerAccess"})
public class EdgeShade implements RenderContainer.Renderer {
	public ColorDrawable shade;
	public RectF leftBand;
	public RectF topBand;
	public RectF rightBand;
	public RectF bottomBand;
	public int color;
	
	public EdgeShade(int color) {
		this.color = color;
	}
	
	@Override public void draw(RenderContainer container, Canvas canvas) {
		// The shade drawable also acts as the flag that the bands have already been built; later
		// draws reuse them unchanged.
		if (shade == null) {
			shade = new ColorDrawable(color);
			float viewWidth = container.getWidth();
			float viewHeight = container.getHeight();
			float translateX = container.getAttacher().translateX;
			float translateY = container.getAttacher().translateY;
			float extraWidth = container.getAttacher().extraWidth;
			float extraHeight = container.getAttacher().extraHeight;
			// Prepare the bands' locations and sizes, which will be modified according to the scaling of the view
			if (translateX >= 1f) leftBand = new RectF(0f, 0f, translateX, viewHeight); else leftBand = null;
			if (translateY >= 1f) topBand = new RectF(0f, 0f, viewWidth, translateY); else topBand = null;
			// Example: viewWidth 1000, translateX -20 and extraWidth -30 give a right band
			// spanning 950 to 980.
			if (translateX + extraWidth <= -1f) rightBand = new RectF(viewWidth + translateX + extraWidth, 0f, viewWidth + translateX, viewHeight); else rightBand = null;
			if (translateY + extraHeight <= -1f) bottomBand = new RectF(0f, viewHeight + translateY + extraHeight, viewWidth, viewHeight + translateY); else bottomBand = null;
		}
		Matrix matrix = container.getAttacher().displayMatrix;
		float[] values = new float[9];
		matrix.getValues(values);
		// Only the X scale is read, and it is applied to both axes.
		float scale = values[Matrix.MSCALE_X];
		float translateX = values[Matrix.MTRANS_X];
		float translateY = values[Matrix.MTRANS_Y];
		if (leftBand != null) {
			// Flooring the start and ceiling the end covers every partly touched pixel; for
			// example, left 0 and right 20 at scale 1.5 with translateX 10.4 give 10 to 41.
			shade.setBounds((int)Math.floor(leftBand.left * scale + translateX), (int)Math.floor(leftBand.top * scale + translateY), (int)Math.ceil(leftBand.right * scale + translateX), (int)Math.ceil(leftBand.bottom * scale + translateY));
			shade.draw(canvas);
		}
		if (topBand != null) {
			shade.setBounds((int)Math.floor(topBand.left * scale + translateX), (int)Math.floor(topBand.top * scale + translateY), (int)Math.ceil(topBand.right * scale + translateX), (int)Math.ceil(topBand.bottom * scale + translateY));
			shade.draw(canvas);
		}
		if (rightBand != null) {
			shade.setBounds((int)Math.floor(rightBand.left * scale + translateX), (int)Math.floor(rightBand.top * scale + translateY), (int)Math.ceil(rightBand.right * scale + translateX), (int)Math.ceil(rightBand.bottom * scale + translateY));
			shade.draw(canvas);
		}
		if (bottomBand != null) {
			shade.setBounds((int)Math.floor(bottomBand.left * scale + translateX), (int)Math.floor(bottomBand.top * scale + translateY), (int)Math.ceil(bottomBand.right * scale + translateX), (int)Math.ceil(bottomBand.bottom * scale + translateY));
			shade.draw(canvas);
		}
	}
}
