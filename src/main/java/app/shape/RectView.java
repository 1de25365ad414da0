/*
 * Builds the outline of a rectangle shape, optionally with rounded corners, from six length props
 * that React sets through the annotated setters. Each setter parses its Dynamic value into a
 * Length and calls invalidate, so the next draw calls getPath with the new values. x and width
 * resolve against the width; y and height resolve against the height.
 */
package app.shape;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

@SuppressLint("ViewConstructor")
public class RectView extends ShapeView {
    public Length xPos;
    public Length yPos;
    public Length width;
    public Length height;
    public Length rx;
    public Length ry;

    public RectView(ReactContext reactContext) {
        super(reactContext);
    }

    @Override
    public Path getPath(Canvas canvas, Paint paint) {
        Path path = new Path();
        double x = relativeOnWidth(xPos);
        double y = relativeOnHeight(yPos);
        double w = relativeOnWidth(width);
        double h = relativeOnHeight(height);
        // With neither radius set, a plain rectangle is added and close ends its contour.
        if (rx == null && ry == null) {
            path.addRect((float)x, (float)y, (float)(x + w), (float)(y + h), Path.Direction.CW);
            path.close();
        } else {
            double rx;
            double ry;
            // When only one radius is given, both radii take its value. rx alone resolves against
            // the width and ry alone against the height, so rx 10 with ry unset gives 10 and 10.
            if (this.rx == null) {
                ry = rx = relativeOnHeight(this.ry);
            } else if (this.ry == null) {
                ry = rx = relativeOnWidth(this.rx);
            } else {
                rx = relativeOnWidth(this.rx);
                ry = relativeOnHeight(this.ry);
            }
            // Each radius is capped at half its side so opposite corners cannot overlap: w 30 with
            // rx 20 gives rx 15.
            if (rx > w / 2.0) {
                rx = w / 2.0;
            }
            if (ry > h / 2.0) {
                ry = h / 2.0;
            }
            path.addRoundRect((float)x, (float)y, (float)(x + w), (float)(y + h), (float)rx, (float)ry, Path.Direction.CW);
        }
        return path;
    }


    /**
     * All six setters follow the same pattern: store the parsed Length, then invalidate so the
     * shape is redrawn with it.
     */
    @ReactProp(name = "height")
    public void setHeight(Dynamic height) {
        this.height = Length.from(height);
        invalidate();
    }

    @ReactProp(name = "rx")
    public void setRx(Dynamic rx) {
        this.rx = Length.from(rx);
        invalidate();
    }

    @ReactProp(name = "ry")
    public void setRy(Dynamic ry) {
        this.ry = Length.from(ry);
        invalidate();
    }

    @ReactProp(name = "width")
    public void setWidth(Dynamic width) {
        this.width = Length.from(width);
        invalidate();
    }

    @ReactProp(name = "x")
    public void setX(Dynamic x) {
        this.xPos = Length.from(x);
        invalidate();
    }

    @ReactProp(name = "y")
    public void setY(Dynamic y) {
        this.yPos = Length.from(y);
        invalidate();
    }
}
