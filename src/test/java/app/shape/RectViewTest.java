/*
 * Checks that RectView resolves plain numbers and percentage strings against its laid-out size
 * into a Path, and how one or two corner radii round that path.
 */
package app.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.RectF;

import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Shape;

@RunWith(RobolectricTestRunner.class)
public class RectViewTest {

    /** A 200 x 100 view with a rect at x 10, y 20% (20), width 50% (100), height 40. */
    private static RectView rect() {
        // The 200 x 100 layout is what percentages resolve against: 20 % of the height gives 20
        // and 50 % of the width gives 100. The spaces around " 50% " and the number written as the
        // string "40" must both be accepted.
        RectView view = new RectView(new ReactContext(RuntimeEnvironment.getApplication()));
        view.layout(0, 0, 200, 100);
        view.setX(new DynamicFromObject(10.0));
        view.setY(new DynamicFromObject("20%"));
        view.setWidth(new DynamicFromObject(" 50% "));
        view.setHeight(new DynamicFromObject("40"));
        return view;
    }

    /** The shape that Robolectric's Path keeps. */
    private static Shape shape(RectView view) {
        Path path = view.getPath(null, null);
        // The shape kept by Robolectric's Path shadow supports point containment tests, which the
        // Path itself does not offer here.
        return ReflectionHelpers.callInstanceMethod(Shadow.extract(path), "getJavaShape");
    }

    @Test
    public void plainRectResolvesNumbersAndPercentages() {
        RectView view = rect();
        // A null rx leaves the corners square. The bounds are then x 10 to 10 + 100 and y 20 to 20
        // + 40.
        view.setRx(new DynamicFromObject(null));
        RectF bounds = new RectF();
        view.getPath(null, null).computeBounds(bounds, true);
        assertEquals(new RectF(10, 20, 110, 60), bounds);
        assertTrue(shape(view).contains(10.5, 20.5));
    }

    @Test
    public void oneRadiusRoundsBothAxesAndTwoRadiiEachTheirOwn() {
        RectView view = rect();
        view.setRx(new DynamicFromObject(10.0));
        // A circle of radius 10 in the corner, centred at (20, 30).
        assertFalse(shape(view).contains(10.5, 20.5));
        // (13, 23) lies 7 × √2 ≈ 9.9 from (20, 30), so it is just inside the circle.
        assertTrue(shape(view).contains(13, 23));
        // (13, 21.5) lies √(49 + 72.25) ≈ 11 from the centre, which is outside a radius of 10.
        assertFalse(shape(view).contains(13, 21.5));
        view.setRy(new DynamicFromObject(5.0));
        // An ellipse of 10 by 5, centred at (20, 25).
        assertTrue(shape(view).contains(13, 21.5));
    }
}
