/*
 * A ViewPager over the reader's material pages that can show two pages per position. The
 * constructor copies the page array into items, installs ZoomPagerAdapter and jumps to the
 * position holding currentPage. getPageIndex maps a position back to the index of its first page.
 * The adapter reads items and dualPage and keeps zoomViews up to date. Nothing is set up when the
 * material is null.
 */
package app.pdf.reader.core.view.pager;

import android.content.Context;
import android.graphics.Color;

import androidx.viewpager.widget.ViewPager;

import pdf.reader.util.DisplayUtils;
import app.pdf.view.page.DoublePageView;

import com.evdarix.lib.pdfreader.PdfReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReaderPager extends ViewPager {

    /**
     * Page views the adapter has instantiated and attached; added in instantiateItem and removed
     * in destroyItem.
     */
    public final Set<DoublePageView> zoomViews = new HashSet<>();

    public final PdfReader reader;
    public final boolean dualPage;

    public List<Object> items = new ArrayList<>();

    public ReaderPager(final Context context, final PdfReader reader, final boolean dualPage,
            final int currentPage) {
        super(context);
        this.dualPage = dualPage;
        this.reader = reader;

        if (reader.getMaterial() != null) {
            items.addAll(Arrays.asList(reader.getMaterial().getPages()));

            setBackgroundColor(Color.BLACK);
            // Keeps two positions on each side of the current one alive.
            setOffscreenPageLimit(2);
            setPageMargin(Math.round(DisplayUtils.getDisplayMetrics().density * 5));
            setAdapter(new ZoomPagerAdapter(this));
            // In dual mode page 0 maps to 0, pages 1 and 2 to 1, and pages 3 and 4 to 2, matching
            // getPageIndex.
            final int index = dualPage ? (1 + currentPage) / 2 : currentPage;
            setCurrentItem(index);
        }
    }

    public DoublePageView getCurrentZoomView() {
        // Looks the view up by the tag instantiateItem gives it; returns null when no attached
        // view carries that exact tag.
        return ((DoublePageView) findViewWithTag("item:" + getCurrentItem()));
    }

    public int getPageIndex(final int position) {
        if (reader.getMaterial() == null) {
            return 0;
        }

        // In dual-page mode position 0 holds the first page alone, later positions hold pairs
        if (dualPage) {
            if (position <= 0) {
                return 0;
            } else if (position > items.size() / 2) {
                return items.size();
            } else {
                return position * 2 - 1;
            }
        } else {
            if (position <= 0) {
                return 0;
            } else {
                // Clamped to the last page; with 10 items, position 12 gives 9.
                return position > items.size() - 1 ? items.size() - 1 : position;
            }
        }
    }
}
