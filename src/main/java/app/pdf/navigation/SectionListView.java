/*
 * Shows the reader's section titles as a horizontal list and highlights the section of the best
 * article for the current first page. The list and its adapter are built on the first measure, and
 * the view's height is always forced to itemHeight. Each size change refreshes every registered
 * item's highlight and smooth-scrolls to the current section. Tapping an item opens the earliest
 * first page among that section's articles. The reader is used without null checks, so it must be
 * non-null.
 */
package app.pdf.navigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.toc.Article;
import app.toc.TableOfContents;

import com.evdarix.lib.pdfreader.PdfReader;

import pdf.reader.util.DisplayUtils;
import pdf.reader.util.WeakSet;

/**
 * This is the section bar that appears in the PDF reader
 */
public class SectionListView extends FrameLayout
{
    public final PdfReader reader;

    // The section bar's fixed height
    public final int itemHeight = Math.round(48 * DisplayUtils.getDisplayMetrics().density);
    public RecyclerView recycler;
    /**
     * Last measured size. Only a change rebuilds or refreshes the list.
     */
    public int lastWidth;
    public int lastHeight;
    /**
     * Holders added by SectionListAdapter.onCreateViewHolder, walked to refresh highlights.
     */
    public final WeakSet<SectionItemHolder> items = new WeakSet<>();

    public SectionListView(Context context, PdfReader reader)
    {
        super(context);

        this.reader = reader;
    }

    /**
     * Re-highlights every live item, then scrolls to the section of the best article for the
     * current first page. A section index of -1 means no matching section, so no scroll happens.
     */
    public void refreshAndScroll()
    {
        for (SectionItemHolder item : items)
        {
            item.view.updateSelection();
            item.view.requestLayout();
        }

        if (this.reader.getActivity() != null && this.reader.getActivity().readerLayout != null && this.reader.getSummary() != null)
        {
            Article article = this.reader.getActivity().readerLayout.getBestArticleForCurrentFirstPage();
            int sectionIndex = this.reader.getSummary().indexOfSection(article);

            if (this.recycler != null && sectionIndex != -1)
            {
                this.recycler.smoothScrollToPosition(sectionIndex);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Once the reader is closed, an existing list loses its adapter and stops binding titles.
        if (this.recycler != null && reader.isClosed())
        {
            recycler.setAdapter(null);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (measuredWidth != lastWidth || measuredHeight != lastHeight)
        {
            lastWidth = measuredWidth;
            lastHeight = measuredHeight;

            if (recycler == null)
            {
                // A null summary is passed on as is, and the adapter then reports no items.
                TableOfContents summary = reader.getSummary();
                // Prepare the recycler (scrollable list) view.

                recycler = new RecyclerView(getContext());
                recycler.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                recycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                addView(recycler);

                SectionListAdapter adapter = new SectionListAdapter(this, summary);
                recycler.setAdapter(adapter);
            }

            for (SectionItemHolder item : items)
            {
                item.view.updateSelection();
            }

            refreshAndScroll();
        }

        // Children are measured first. The height is then overridden to itemHeight whatever the
        // spec says: at density 2 that is 96 pixels, while the width keeps the spec size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, this.itemHeight);
    }

    public static class SectionItemHolder extends RecyclerView.ViewHolder
    {
        public final SectionItemView view;

        public SectionItemHolder(SectionItemView view)
        {
            super(view);

            this.view = view;
        }
    }

    /**
     * One tappable section title in the bar.
     */
    public class SectionItemView extends FrameLayout implements OnClickListener
    {
        public TextView label;
        /**
         * Set by the adapter on bind and compared with the summary's index of the current best
         * article.
         */
        public int sectionIndex;

        public SectionItemView(Context context)
        {
            super(context);

            // Ten dp, used as the item's left padding and the label's horizontal padding.
            int margin = Math.round(10 * DisplayUtils.getDisplayMetrics().density);
            setPadding(margin, 0, 0, 0);

            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            label = new TextView(context);
            {
                label.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

                label.setGravity(Gravity.CENTER);
                label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                label.setText("");
                label.setTextSize(16);
                label.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                // Items start with the deselected colour until updateSelection runs.
                label.setTextColor(reader.getConfiguration().getDeselectedSectionTextColor(getContext()));
                label.setPadding(margin, 0, margin, 0);
            }
            addView(label);

            setOnClickListener(this);
        }

        /**
         * Update this view state to take into account the current article
         */
        public void updateSelection()
        {
            // Without an activity, a reader layout or a summary, the colours stay as they are.
            if (reader.getActivity() != null && reader.getActivity().readerLayout != null && reader.getSummary() != null)
            {
                Article article = reader.getActivity().readerLayout.getBestArticleForCurrentFirstPage();
                if (reader.getSummary().indexOfSection(article) == this.sectionIndex)
                {
                    label.setBackgroundColor(reader.getConfiguration().getSelectedSectionBackgroundColor());
                    label.setTextColor(reader.getConfiguration().getSelectedSectionTextColor());
                }
                else
                {
                    label.setBackgroundColor(Color.TRANSPARENT);
                    label.setTextColor(reader.getConfiguration().getDeselectedSectionTextColor(getContext()));
                }
            }
        }

        @Override
        public void onClick(View v)
        {
            if (reader.getSummary() == null)
            {
                return;
            }
            // Finds the smallest first page among the section's articles. For example, articles
            // starting at 12, 7 and 9 give 7, which opens page index 6. An empty section leaves
            // -1.
            int firstPage = -1;

            for (Article article : reader.getSummary().sections.get(sectionIndex))
            {
                if (firstPage == -1 || article.getFirstPage() < firstPage)
                {
                    firstPage = article.getFirstPage();
                }
            }

            // First pages are 1-based. Only values from 1 to the page count are accepted, and they
            // are turned into the index firstPage - 1.
            if (reader.getMaterial() != null && reader.getActivity() != null && firstPage > 0 && firstPage <= reader.getMaterial().getPages().length)
            {
                reader.getActivity().setCurrentPage(reader.getMaterial().getPage(firstPage - 1), true);
            }
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // A closed reader gets plain frame measuring with no selection update.
            if (reader.isClosed())
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Each non-zero measure re-checks the highlight against the current article.
            if (measuredWidth > 0 && measuredHeight > 0)
            {
                updateSelection();
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
