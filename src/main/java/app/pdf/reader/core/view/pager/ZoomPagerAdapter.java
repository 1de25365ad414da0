/*
 * Supplies ReaderPager with one DoublePageView per position, built from the page or page pair
 * found through getPageIndex. Each view is tagged "item:<position>" so getCurrentZoomView can find
 * it. Attached views are also recorded in the pager's zoomViews. When the pager destroys a
 * position, its view is removed from that set and from the container.
 */
package app.pdf.reader.core.view.pager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.material.data.Page;
import app.pdf.view.page.DoublePageView;

public class ZoomPagerAdapter extends PagerAdapter {

    public final ReaderPager pager;

    public ZoomPagerAdapter(final ReaderPager pager) {
        super();
        this.pager = pager;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        final DoublePageView view = ((DoublePageView) object);
        pager.zoomViews.remove(view);
        container.removeView(view);
        // onComplete runs only after the view has been detached from the container.
        view.onComplete();
    }

    @Override
    public int getCount() {
        // In dual mode, 10 items give 6 positions: index 0 alone, pairs starting at 1, 3, 5 and 7,
        // and position 5 starting at 9.
        return pager.dualPage ? pager.items.size() / 2 + 1 : pager.items.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // A page that comes back null is treated as absent by the branches below.
        final Page firstPage = pager.reader.getMaterial().getPage(pager.getPageIndex(position));
        final Page secondPage =
                pager.reader.getMaterial().getPage(pager.getPageIndex(position) + 1);

        final DoublePageView pageView;

        // Position 0 holds the first page alone, as getPageIndex and getCount have it.
        if (pager.dualPage && position > 0 && firstPage != null && secondPage != null) {
            pageView =
                    new DoublePageView(pager.getContext(), pager.reader, firstPage, secondPage);
            pageView.setTag("item:" + position);
            container.addView(pageView);
            pager.zoomViews.add(pageView);
        } else if (firstPage != null) {
            pageView = new DoublePageView(pager.getContext(), pager.reader, firstPage, null);
            pageView.setTag("item:" + position);
            container.addView(pageView);
            pager.zoomViews.add(pageView);
        } else if (secondPage != null) {
            pageView = new DoublePageView(pager.getContext(), pager.reader, secondPage, null);
            // This tag carries an extra "1", so for position 3 it is "item:31" and
            // getCurrentZoomView does not match it.
            pageView.setTag("item:" + position + "1");
            container.addView(pageView);
            pager.zoomViews.add(pageView);
        } else {
            // No page for this position: return an empty placeholder that is not attached
            pageView = new DoublePageView(pager.getContext(), pager.reader,
                    new Page(pager.reader.getMaterial(), 0, "", "", "", 0, 0, ""), null);
        }

        return pageView;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // Each item object is its own view.
        return view == object;
    }
}
