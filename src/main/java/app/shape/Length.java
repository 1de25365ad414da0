/*
 * Holds a parsed length prop and resolves it against a size at draw time: from turns a React
 * Native Dynamic into a Length, and resolve turns that into pixels given the view's width or
 * height.
 */
package app.shape;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReadableType;

/**
 * A length prop of a shape: a number of pixels, or a percentage of the view's size ("50%").
 */
public final class Length {
    public final double value;
    public final boolean percent;

    public Length(double value, boolean percent) {
        this.value = value;
        this.percent = percent;
    }

    /**
     * Null for a missing or null prop.
     */
    public static Length from(Dynamic dynamic) {
        if (dynamic == null || dynamic.isNull()) {
            return null;
        }
        // A numeric prop is always in pixels.
        if (dynamic.getType() == ReadableType.Number) {
            return new Length(dynamic.asDouble(), false);
        }
        // Any other type is read as a string, and text that is not a number throws
        // NumberFormatException.
        String text = dynamic.asString().trim();
        if (text.endsWith("%")) {
            // Spaces around the number and before the % sign are allowed: " 50 %" gives 50
            // percent.
            return new Length(Double.parseDouble(text.substring(0, text.length() - 1).trim()), true);
        }
        return new Length(Double.parseDouble(text), false);
    }

    /**
     * The length in pixels, a percentage being of size.
     */
    public double resolve(double size) {
        // For example, 50 percent of 200 gives 100, while a pixel value ignores size.
        return percent ? value / 100.0 * size : value;
    }
}
