/*
 * Stacks a navigation bar over a content frame and shifts the frame up when it is taller than this
 * view. The bar is built in the constructor only for an open reader. The content frame lazily
 * builds a page strip, plus a section list when sections exist, the first time it gets a non-zero
 * size. It stacks them below the bar's measured height. Measure order matters: this view measures
 * the bar before super.onMeasure measures the content frame, whose onMeasure reads the bar's
 * measured height. With fullHeight 900 and this view 600 tall, the content sits at y -100.
 */
package app.pdf.navigation;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.pdf.reader.navbar.NavigationBar;

import com.evdarix.lib.pdfreader.PdfReader;

public class ReaderLayout extends FrameLayout
{
    public final PdfReader reader;
    /**
     * Last measured size. Only a change re-measures the bar and moves the content.
     */
    public int measuredWidth;
    public int measuredHeight;
    /**
     * Fixed height of the content frame, independent of this view's own measured height.
     */
    public int fullHeight;
    public final NavigationBar navigationBar;
    public final ContentFrame content;

    public ReaderLayout(Context context, PdfReader reader, int fullHeight)
    {
        super(context);

        this.reader = reader;
        this.fullHeight = fullHeight;

        this.content = new ContentFrame(context);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fullHeight));
        // Content is added first, so the navigation bar, added later, draws over it.
        addView(content);

        setBackgroundColor(Color.WHITE);
        this.content.setBackgroundColor(Color.TRANSPARENT);

        // With no reader, or a closed one, navigationBar stays null, and every later use checks for
        // that.
        if (reader != null && !reader.isClosed())
        {
            this.navigationBar = new NavigationBar(getContext(), reader);
            navigationBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(navigationBar);
        }
        else
        {
            this.navigationBar = null;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (reader == null || reader.isClosed())
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (measuredWidth != this.measuredWidth || measuredHeight != this.measuredHeight)
        {
            this.measuredWidth = measuredWidth;
            this.measuredHeight = measuredHeight;

            // The bar is measured here so its height is already known when the content frame reads
            // it during super.onMeasure.
            if (navigationBar != null)
            {
                measureChild(navigationBar, widthMeasureSpec, heightMeasureSpec);
            }

            // Shift the content up by a third of the height it exceeds this view by
            content.setY(-(this.fullHeight - this.measuredHeight) * 0.333f);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Holds the section list and page strip, stacked under the navigation bar.
     */
    public class ContentFrame extends FrameLayout
    {
        public PageStripView pageStrip;
        public SectionListView sectionList;

        public ContentFrame(Context c)
        {
            super(c);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            if (reader == null || reader.isClosed())
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Zero-sized passes neither build nor place anything.
            if (measuredWidth > 0 && measuredHeight > 0)
            {
                if (pageStrip == null)
                {
                    pageStrip = new PageStripView(getContext(), reader);
                    pageStrip.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    addView(pageStrip);

                    // The section list exists only when the configuration enables sections and the
                    // summary has at least one title.
                    if (reader != null && reader.getConfiguration().areSectionsEnabled() && reader.getSummary() != null && reader.getSummary().sectionTitles.size() > 0)
                    {
                        sectionList = new SectionListView(getContext(), reader);
                        addView(sectionList);
                    }
                }

                // Example: a bar 112 tall and section list items 96 tall put the list at y 113 and
                // move top to 207. The page strip then sits at y 208, and with fullHeight 900 it
                // is 692 tall.
                int top = (navigationBar != null) ? navigationBar.getMeasuredHeight() : 0;

                if (sectionList != null)
                {
                    sectionList.setY(top + 1);
                    sectionList.getLayoutParams().height = sectionList.itemHeight;
                    top = top + sectionList.itemHeight - 1;
                }

                if (pageStrip != null)
                {
                    pageStrip.setY(top + 1);
                    pageStrip.getLayoutParams().height = fullHeight - top - 1;
                }
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }


    }
}
