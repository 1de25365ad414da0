/*
 * Builds the reader's horizontal thumbnail strip once the reader has material. Measuring creates a
 * standalone current page view (first page, or last in reverse order) and a RecyclerView fed by
 * PageStripAdapter. layoutChildren then places the list beside that view, re-lays out every
 * registered item and scrolls to the activity's current page. Each PageItemView loads its
 * thumbnail through Glide, retrying a few times on failure. It sizes itself from the strip's
 * lastHeight and the page's aspect ratio, and frames itself as selected when it matches the
 * current page or its double-page partner. The strip's gap, last size and holders set are shared
 * state that items and the adapter read or fill.
 */
package app.pdf.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.drawable.SizedColorDrawable;
import app.material.data.Material;
import app.material.data.Page;

import com.evdarix.lib.pdfreader.PdfReader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import pdf.reader.util.DisplayUtils;
import pdf.reader.util.WeakSet;

/**
 * This is the page bar that appears in the PDF reader
 */
public class PageStripView extends FrameLayout
{
    /**
     * Two density-independent pixels, rounded. Used as thumbnail padding and as the overlap or
     * spacing between the current page view and the list.
     */
    public final int gap = Math.round(DisplayUtils.getDisplayMetrics().density * 2);
    public final PdfReader reader;
    /**
     * Stays null until a measure pass finds material on the reader.
     */
    public RecyclerView recycler;
    /**
     * Last measured strip size. Only a change in it rebuilds or re-lays out the children. Items
     * read lastHeight to size their thumbnails.
     */
    public int lastWidth;
    public int lastHeight;
    /**
     * Shows the page that the adapter leaves out of the list.
     */
    public PageItemView currentPageView;
    /**
     * Filled by PageStripAdapter.onCreateViewHolder and iterated to re-lay out and re-border the
     * live thumbnails.
     */
    public final WeakSet<PageItemHolder> holders = new WeakSet<>();

    /**
     * No children are built here. They wait for the first measure, when the available size is
     * known.
     */
    public PageStripView(Context context, PdfReader reader)
    {
        super(context);

        this.reader = reader;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // With no reader or a closed one, an existing list loses its adapter, so it binds no more
        // pages. Measuring then falls through to the plain frame behaviour.
        if (recycler != null && (reader == null || reader.isClosed()))
        {
            recycler.setAdapter(null);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Identical sizes skip all rebuilding and relayout. Repeated measure passes are therefore
        // cheap.
        if (measuredWidth != lastWidth || measuredHeight != lastHeight)
        {
            lastWidth = measuredWidth;
            lastHeight = measuredHeight;

            if (recycler == null)
            {
                // A null reader, or one without material, leaves both children uncreated. The
                // layout calls below then find nothing to place.
                Material material = reader != null ? reader.getMaterial() : null;

                if (material != null)
                {
                    // Prepare the current page view
                    currentPageView = new PageItemView(getContext());
                    // For example, a 10-page material in reverse order shows page index 9 here,
                    // and the list holds pages 0 to 8.
                    currentPageView.bindPage(material.getPage(material.reverseOrder ? material.getPages().length - 1 : 0));

                    // Prepare the recycler (scrollable list) view
                    recycler = new RecyclerView(getContext());
                    recycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

                    PageStripAdapter adapter = new PageStripAdapter(this, material);
                    recycler.setAdapter(adapter);

                    // The list is added before the current page view, so in this frame the current
                    // page view draws above any overlap.
                    addView(recycler);
                    addView(currentPageView);
                }
                layoutChildren(widthMeasureSpec, heightMeasureSpec);
            }

            layoutChildren(widthMeasureSpec, heightMeasureSpec);
        }

        // Children are measured by the frame using the layout params that layoutChildren just set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sizes and places the two children for the current reading direction. It then re-lays out
     * every thumbnail and scrolls the list to the activity's current page.
     */
    public final void layoutChildren(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (this.currentPageView != null)
        {
            // Measuring first lets the item's onMeasure run layoutPage, which sets the layout
            // width read below.
            measureChild(this.currentPageView, widthMeasureSpec, heightMeasureSpec);
        }

        if (recycler != null)
        {
            recycler.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            if (currentPageView != null && reader != null)
            {
                Material material = reader.getMaterial();

                // Reverse order puts the list on the left and the current page view after it. For
                // example, with lastWidth 1080, a current view 200 wide and gap 4, the list is 876
                // wide and the current view sits at x 876.
                if (material != null && material.reverseOrder)
                {
                    recycler.getLayoutParams().width = lastWidth - currentPageView.getLayoutParams().width - gap;
                    recycler.setX(0);
                    currentPageView.setX(recycler.getLayoutParams().width);
                }
                else
                {
                    // Normal order starts the list at the current view's width minus gap, so the
                    // two overlap by gap (200 wide, gap 4 gives x 196). The width uses the list's
                    // X from before this line's setX. On the first pass X is 0, so the width
                    // equals lastWidth.
                    recycler.getLayoutParams().width = lastWidth - Math.round(recycler.getX());
                    recycler.setX(currentPageView.getLayoutParams().width - gap);
                }
            }
        }

        // Each item recomputes its thumbnail size against the strip height just stored.
        for (PageItemHolder holder : holders)
        {
            holder.item.layoutPage();
        }

        // Keeps the list showing the page the activity is on after any size change.
        if (reader != null && reader.getActivity() != null)
        {
            Page page = reader.getActivity().getCurrentPage();

            if (page != null)
            {
                scrollToPage(page);
            }
        }
    }

    /**
     * Refreshes the selection frame of the current page view and of every live list item. It then
     * converts the page index into a list position and smooth-scrolls there.
     */
    public void scrollToPage(Page page)
    {
        // Returns quietly before the first successful measure, or after the adapter is detached on
        // close.
        if (recycler == null || recycler.getAdapter() == null || currentPageView == null || reader == null || reader.getMaterial() == null)
        {
            return;
        }

        int pos = page.index;
        this.currentPageView.updateBorder();
        this.currentPageView.requestLayout();

        for (PageItemHolder holder : this.holders)
        {
            holder.item.updateBorder();
            holder.item.requestLayout();
        }

        // Turn the page index into a list position, since the list leaves out the page of the current page view
        pos = !reader.getConfiguration().isDoublePage() ? (pos > 0 ? pos - 1 : 0) : (pos > 1 ? (pos == reader.getMaterial().getPages().length - 1 ? pos - 1 : (pos % 2 == 1 ? pos - 1 : pos - 2)) : 0);

        // Single-page mode: page 5 maps to position 4, page 0 to 0. Double-page mode with 10
        // pages: pages 0 and 1 map to 0, page 3 to 2, page 4 to 2, and the last page 9 to 8. If
        // the first visible item lies before the target, the scroll aims one item further, capped
        // at the page count minus one.
        if (((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition() < pos)
        {
            recycler.smoothScrollToPosition(Math.min(reader.getMaterial().getPages().length - 1, pos + 1));
        }
        else
        {
            recycler.smoothScrollToPosition(pos);
        }
    }

    /**
     * Gives the adapter and strip typed access to the PageItemView inside a recycled row.
     */
    public static class PageItemHolder extends RecyclerView.ViewHolder
    {
        public final PageItemView item;

        public PageItemHolder(PageItemView view)
        {
            super(view);

            this.item = view;
        }
    }

    /**
     * The view corresponding to a page thumbnail that appears in the page strip in the reader
     */
    public class PageItemView extends FrameLayout implements View.OnClickListener
    {
        /**
         * Eight dp, used as the image's top offset and subtracted from the thumbnail height.
         * Inside layoutPage a local 6 dp margin shadows it for the horizontal offsets, so only
         * this.margin refers to this field.
         */
        public final int margin = Math.round(8 * DisplayUtils.getDisplayMetrics().density);
        /**
         * Vertical room kept under the thumbnail. The label gets this minus margin.
         */
        public final int labelHeight = Math.round(24 * DisplayUtils.getDisplayMetrics().density);
        public final ImageView image;
        public final TextView label;
        public final View border;
        /**
         * Currently bound page. It is compared by identity in bindPage and in the Glide callbacks
         * to drop results for earlier pages.
         */
        public Page page;
        /**
         * Glide target for the current binding. Each bind replaces it, and retries reuse it.
         */
        public CustomTarget<Bitmap> target;
        /**
         * Starts at -1, so the first measure always runs layoutPage.
         */
        public int lastWidth = -1;
        public int lastHeight = -1;
        /**
         * Reloads still allowed after a failed thumbnail load. Each bind resets it to 3.
         */
        public int retries = 3;

        /**
         * Constructor
         *
         * @param context the current context
         */
        public PageItemView(Context context)
        {
            // Children are added as border, image, then label. The border therefore draws behind
            // the image and shows only where the image's padding leaves it uncovered.
            super(context);

            setBackgroundColor(Color.TRANSPARENT);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            border = new View(getContext());
            // Initial frame colour. updateBorder replaces it once a page and the current page are
            // known.
            border.setBackgroundColor(0xffdddddd);
            border.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(border);

            image = new ImageView(getContext());
            // The image stretches to the bounds layoutPage sets, and those bounds already follow
            // the page's aspect ratio.
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setBackgroundColor(Color.TRANSPARENT);
            addView(image);

            label = new TextView(getContext());
            label.setTextColor(Color.BLACK);
            label.setTypeface(Typeface.SANS_SERIF);
            label.setTextSize(10);
            label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            addView(label);

            this.setOnClickListener(this);
        }

        /**
         * Derives thumbnail size from the strip height and the page's width/height ratio. At
         * density 2 with strip height 300: gap 4, labelHeight 48 and this.margin 16 give
         * thBarHeight 300 - 8 - 48 - 16 = 228. A 600×800 page then gives thBarWidth round(228 ×
         * 0.75) = 171, and the image height is 236.
         */
        public void layoutPage()
        {
            // Nothing can be sized until a page is bound.
            if (page == null)
            {
                return;
            }

            int margin = Math.round(6 * DisplayUtils.getDisplayMetrics().density);
            int thBarHeight = PageStripView.this.lastHeight - 2 * gap - labelHeight - this.margin;
            int thBarWidth = Math.round(thBarHeight * page.info.width * 1.f / page.info.height);

            image.setY(this.margin);
            image.getLayoutParams().height = thBarHeight + 2 * gap;

            int index = page.index;

            // The first page is padded on all sides. At density 2 with thBarWidth 171, the item is
            // 12 + 171 + 8 = 191 wide.
            if (index == 0)
            {
                this.getLayoutParams().width = margin + thBarWidth + 2 * gap;
                image.getLayoutParams().width = thBarWidth + 2 * gap;
                image.setX(margin);
                image.setPadding(gap, gap, gap, gap);
            }
            else
            {
                int offset = 0;

                // Page 1 and the last page get extra leading space: margin + gap - 1 for page 1
                // (15 at density 2) and margin for the last page. All other pages get none.
                if (index == 1 || (reader != null && reader.getMaterial() != null && page.index == reader.getMaterial().getPages().length - 1))
                {
                    offset = page.index == 1 ? margin + gap - 1 : margin;
                }

                // The last page is padded on all sides like page 0, with its offset added to the
                // item width.
                if (reader != null && reader.getMaterial() != null && page.index == reader.getMaterial().getPages().length - 1)
                {
                    this.getLayoutParams().width = offset + margin + thBarWidth + 2 * gap;
                    image.getLayoutParams().width = thBarWidth + 2 * gap;
                    image.setX(margin);
                    image.setPadding(gap, gap, gap, gap);
                }
                else
                {
                    // Middle pages add one gap instead of two. In double-page mode, odd pages drop
                    // their right padding and even pages sit at x 0 with no left padding, so a
                    // spread's two images meet without space.
                    this.getLayoutParams().width = offset + margin + thBarWidth + gap;
                    image.getLayoutParams().width = thBarWidth + gap;

                    if (!reader.getConfiguration().isDoublePage())
                    {
                        image.setX(margin + offset);
                        image.setPadding(gap, gap, gap, gap);
                    }
                    else if (page.index % 2 == 1)
                    {
                        image.setX(margin + offset);
                        image.setPadding(gap, gap, 0, gap);
                    }
                    else
                    {
                        image.setX(0);
                        image.setPadding(0, gap, gap, gap);
                    }
                }
            }

            if (reader != null)
            {
                // The label comes from the configuration, given the page's own label and its
                // 1-based number.
                label.setText(reader.getConfiguration().getRailwayPageLabelForOriginalLabel(page.label, page.index + 1));
            }

            // The label lies under the image with the same width, 8 dp below the thumbnail bottom.
            label.setX(image.getX());
            label.setY(this.margin + thBarHeight + Math.round(8 * DisplayUtils.getDisplayMetrics().density));
            label.getLayoutParams().width = image.getLayoutParams().width;
            label.getLayoutParams().height = labelHeight - this.margin;

            // The frame is recomputed because the image geometry has just changed.
            updateBorder();
        }

        /**
         * Binds a page to this view
         *
         * @param page the page to bind
         */
        public void bindPage(Page page)
        {
            // Rebinding the same page does nothing, so no new thumbnail request is made.
            if (page == this.page)
            {
                return;
            }

            // boundPage lets the callbacks detect that the recycled view has since been bound to
            // another page.
            final Page boundPage = this.page = page;

            // Each new binding gets a fresh set of retries.
            retries = 3;

            // Binding null only clears page. The previous image and target are left as they are.
            if (boundPage != null)
            {
                this.target = new CustomTarget<Bitmap>()
                {
                    // Shows the bitmap only while this view is still bound to boundPage; late results
                    // for an earlier page are dropped.
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition)
                    {
                        if (PageItemView.this.page != boundPage)
                        {
                            return;
                        }

                        PageItemView.this.image.setImageDrawable(new BitmapDrawable(getResources(), resource));
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable placeholder)
                    {
                        // A post-decrement: starting from 3, failures one to three each schedule a
                        // reload and the fourth stops. That makes four attempts in total. A result
                        // for a page no longer bound stops here without using a retry.
                        if (PageItemView.this.page != boundPage || retries-- <= 0)
                        {
                            return;
                        }

                        if (reader != null)
                        {
                            // Memory is released before retrying.
                            reader.freeMemoryIfPossible();
                        }

                        // Retry in 1 second
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The delayed reload is dropped if the view was rebound in the
                                // meantime or its target is gone.
                                if (PageItemView.this.page != boundPage || PageItemView.this.target == null)
                                {
                                    return;
                                }

                                // No reload is made once the reader's activity is missing or
                                // destroyed.
                                if (reader == null || reader.getActivity() == null || reader.getActivity().isDestroyed())
                                {
                                    return;
                                }

                                RequestBuilder<Bitmap> request = Glide.with(PageItemView.this.getContext()).asBitmap();
                                // page equals boundPage here, by the check above.
                                request.load(PageItemView.this.page.getThumbnailUri());
                                request.into(PageItemView.this.target);
                            }
                        }, 1000);
                    }

                    // Nothing is removed from the image when Glide releases the target.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder)
                    {
                    }
                };

                // Until the thumbnail arrives, a white drawable built from the page's own width
                // and height fills the image.
                image.setImageDrawable(new SizedColorDrawable(Color.WHITE, Math.round(boundPage.info.width), Math.round(boundPage.info.height)));

                RequestBuilder<Bitmap> request = Glide.with(getContext()).asBitmap();
                request.load(boundPage.getThumbnailUri());
                request.into(this.target);

                // Relays out at once, because the new page may have a different aspect ratio.
                this.layoutPage();
            }
        }

        /**
         * Picks between two frames. A selected item gets the configured colour over the whole
         * image area, padding included. Any other item gets a grey frame one pixel outside the
         * image content. In double-page mode an odd page is also selected when the next page is
         * current, and an even page when the previous one is.
         */
        public void updateBorder()
        {
            // Without a reader, a bound page, an activity or a current page, the frame is left
            // unchanged.
            if (reader == null || page == null || reader.getActivity() == null || reader.getActivity().getCurrentPage() == null)
            {
                return;
            }

            int selIndex = reader.getActivity().getCurrentPage().index;

            if (selIndex == page.index || (reader.getConfiguration().isDoublePage() && ((page.index % 2 == 1 && selIndex == page.index + 1) || (page.index % 2 == 0 && selIndex == page.index - 1))))
            {
                border.setBackgroundColor(reader.getConfiguration().getSelectedPageBorderColor(getContext()));
                border.setX(image.getX());
                border.setY(image.getY());
                border.getLayoutParams().width = image.getLayoutParams().width;
                border.getLayoutParams().height = image.getLayoutParams().height;
            }
            else
            {
                // Example: an image at x 12, 180 wide and 236 high with padding 4 on each side
                // gives a frame at x 15, y image y + 3, 174 wide and 230 high. A side with zero
                // padding gets no inset.
                border.setBackgroundColor(0xffcccccc);
                border.setX(image.getX() + (image.getPaddingLeft() != 0 ? image.getPaddingLeft() - 1 : 0));
                border.setY(image.getY() + image.getPaddingTop() - 1);
                border.getLayoutParams().width = image.getLayoutParams().width - (image.getPaddingLeft() != 0 ? image.getPaddingLeft() - 1 : 0) - (image.getPaddingRight() != 0 ? image.getPaddingRight() - 1 : 0);
                border.getLayoutParams().height = (image.getLayoutParams().height - image.getPaddingTop() - image.getPaddingBottom()) + 2;
            }
        }

        /**
         * This method is invoked when the page is clicked
         *
         * @param v the single page item view
         */
        @Override
        public void onClick(View v)
        {
            // A tap makes this item's page the activity's current page.
            if (reader != null && reader.getActivity() != null)
            {
                reader.getActivity().setCurrentPage(page, true);
            }
        }

        /**
         * Measure this single page bar item view
         *
         * @param widthMeasureSpec  the width measure spec
         * @param heightMeasureSpec the height measure spec
         */
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // With no reader or a closed one, the item is measured as a plain frame with no
            // relayout.
            if (reader == null || reader.isClosed())
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Only a change in the item's own size re-runs layoutPage.
            if (measuredWidth != lastWidth || measuredHeight != lastHeight)
            {
                lastWidth = measuredWidth;
                lastHeight = measuredHeight;
                layoutPage();
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
