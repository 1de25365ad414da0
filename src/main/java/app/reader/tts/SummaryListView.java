/*
 * Builds a table-of-contents list for the reader from its summary's articles, flattening them into
 * rows that are either headers or article entries. The constructor fills rows once: with grouping
 * on it puts a header before each new first page, and with grouping off before each new rubric. An
 * adapter binds those rows to two inner view types. Article rows highlight themselves when their
 * key matches the activity's current article, and both scrollToArticle and each measure pass
 * refresh those highlights on every section holder created so far. Clicking either view type makes
 * the row's article current in the reader activity, and once the reader is closed, binding and
 * measuring stop updating the views.
 */
package app.reader.tts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.calvelio.wkpharma.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.reader.pdf.core.DeviceUtils;
import app.material.data.Page;
import app.toc.Article;
import pdf.reader.util.DisplayUtils;
import pdf.reader.util.WeakSet;
import pdf.reader.view.ReaderView;

public class SummaryListView extends RecyclerView {

    /**
     * Header and article rows in display order; each row's position field equals its index here,
     * and binding relies on that to look at neighbouring rows.
     */
    public final List<Row> rows = new ArrayList<>();
    public final PdfReader reader;
    /**
     * Every section holder the adapter creates is added here so highlights can be refreshed
     * outside binding.
     */
    public final WeakSet<SectionViewHolder> sectionHolders = new WeakSet<>();
    /**
     * Set from the constructor argument; the row-building loop reads the argument itself.
     */
    public boolean groupBySection = true;

    public SummaryListView(Context context, PdfReader reader, boolean groupBySection) {
        super(context);
        setBackgroundColor(Color.WHITE);
        this.reader = reader;
        this.groupBySection = groupBySection;
        Article[] chapters = null;
        // With no summary, or a summary with no articles, rows stays empty and the list shows
        // nothing.
        if (reader.getSummary() != null) chapters = reader.getSummary().getArticles();
        if (chapters != null) {
            // lastPage starts at -1, so the first chapter gets a page header unless its first page
            // is itself -1. rubric starts empty, so the first non-empty rubric gets a header.
            int lastPage = -1;
            String rubric = "";
            for (Article chapter : chapters) {
                try {
                    if (!groupBySection) {
                        // Chapters with an empty rubric add no header and leave rubric unchanged,
                        // so "News", (empty), "News" produce one header. The comparison ignores
                        // case, so "News" then "NEWS" also share one header.
                        if (!TextUtils.isEmpty(chapter.getRubric())) {
                            if (!rubric.equalsIgnoreCase(chapter.getRubric())) {
                                rubric = chapter.getRubric();
                                rows.add(new Row(rows.size(), 0, rubric));
                            }
                        }
                    } else {
                        int firstPage = chapter.getFirstPage();
                        // A header is added only when the first page changes between consecutive
                        // chapters, e.g. chapters starting on pages 3, 3, 5 get headers before the
                        // first and the third.
                        if (firstPage != lastPage) {
                            lastPage = firstPage;
                            // The page number is lowered by one for getPage, so page 3 looks up
                            // index 2. With no material the payload is null and the header binds
                            // as blank.
                            rows.add(new Row(rows.size(), 0, reader.getMaterial() != null ? reader.getMaterial().getPage(lastPage - 1) : null));
                        }
                    }
                    // rows.size() is read before the add, so it becomes this row's index.
                    rows.add(new Row(rows.size(), 1, chapter));
                } catch (Throwable err) {
                    // An exception for one chapter is printed and the loop moves on to the next
                    // chapter.
                    err.printStackTrace();
                }
            }
        }
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        setAdapter(new RecyclerView.Adapter() {

            @Override
            public int getItemCount() {
                return rows.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
                // The view type decides the holder class, so any holder that is not a title holder
                // belongs to an article row.
                if (!(vh instanceof TitleViewHolder)) {
                    SectionViewHolder svh = (SectionViewHolder) vh;
                    SectionView section = svh.sectionView;
                    Row row = rows.get(position);
                    // When the reader is closed or the row has no payload, the recycled view keeps
                    // whatever it showed before.
                    if (reader.isClosed()) return;
                    if (row.payload == null) return;
                    section.article = (Article) row.payload;
                    section.titleView.setText(section.article.getTitle());
                    // Width goes back to its initial -1 until the next onMeasure sets it.
                    section.width = -1;
                    // The gradient strip shows only on an article directly below a header, e.g.
                    // rows H, A, A show it on the first A.
                    if (row.position > 0 && rows.get(row.position - 1).type == 0) {
                        section.background.setVisibility(View.VISIBLE);
                    } else {
                        section.background.setVisibility(View.INVISIBLE);
                    }
                    // The last row hides its divider. Otherwise separatorVisible is true before
                    // another article, which onMeasure turns into an inset divider, and false
                    // before a header, which gives a full-width one.
                    if (row.position < rows.size() - 1) {
                        section.divider.setVisibility(View.VISIBLE);
                        section.separatorVisible = rows.get(row.position + 1).type != 0;
                    } else {
                        section.divider.setVisibility(View.INVISIBLE);
                        section.separatorVisible = false;
                    }
                    // Colours depend on the activity's current article, so they are recomputed on
                    // every bind.
                    section.updateHighlight();
                } else {
                    TitleViewHolder tvh = (TitleViewHolder) vh;
                    TitleRowView trv = tvh.itemView;
                    Row row = rows.get(position);
                    if (reader.isClosed()) return;
                    if (row.payload == null) return;
                    if (row.payload instanceof Page) {
                        Page page = (Page) row.payload;
                        // Page headers read as the localized page word followed by the page label.
                        trv.titleView.setText(String.format((Locale) null, "%s %s", trv.getContext().getString(R.string.reader_legacy_page), page.label));
                        trv.width = -1;
                    } else {
                        String title = (String) row.payload;
                        trv.titleView.setText(title);
                        trv.width = -1;
                    }
                    // Cleared first so a recycled view keeps no earlier header's article. If no
                    // article row follows, it stays null and clicks are ignored.
                    trv.article = null;
                    // A header opens the first article that follows it
                    for (int rowIndex = row.position + 1; rowIndex < rows.size(); ++rowIndex) {
                        Row nextRow = rows.get(rowIndex);
                        if (nextRow.type == 1) {
                            trv.article = (Article) nextRow.payload;
                            break;
                        }
                    }
                }
            }

            @Override
            public int getItemViewType(int position) {
                // Row types are 0 or 1, and onCreateViewHolder maps 0 to a title row and any other
                // value to a section row.
                return rows.get(position).type;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                if (viewType == 0)
                    return new TitleViewHolder(new TitleRowView(getContext()));
                SectionViewHolder holder = new SectionViewHolder(new SectionView(getContext()));
                sectionHolders.add(holder);
                return holder;
            }
        });
    }

    /**
     * Finds the article's row by key rather than by identity. An article without a row leaves the
     * scroll position unchanged.
     */
    public void scrollToArticle(Article article, boolean animate) {
        if (getAdapter() == null) return;
        // Highlights are refreshed first, so rows already on screen show the new current article
        // even when nothing scrolls.
        for (SectionViewHolder sectionHolder : sectionHolders) {
            sectionHolder.sectionView.updateHighlight();
        }
        int index = -1;
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            Row row = rows.get(rowIndex);
            if (row.payload != null && row.type == 1 && ((Article) row.payload).key.equals(article.key)) {
                index = row.position;
                break;
            }
        }
        if (index == -1) return;
        // When scrolling back up, also bring the row above into view
        if (index > ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition() || index <= 0) {
            if (animate) {
                smoothScrollToPosition(index);
            } else {
                scrollToPosition(index);
            }
        } else if (animate) {
            smoothScrollToPosition(index - 1);
        } else {
            scrollToPosition(index - 1);
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Once the reader is closed the adapter is detached so no more rows bind, while the list
        // still finishes its measurement.
        if (reader.isClosed()) {
            setAdapter(null);
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        // Every measure pass recolours all registered section views to match the current article.
        for (SectionViewHolder sectionHolder : sectionHolders) {
            sectionHolder.sectionView.updateHighlight();
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    // type 0 is a header row (page or rubric), type 1 an article row
    public static class Row {

        /**
         * 0 for a header and 1 for an article; the adapter also uses it as the view type.
         */
        public int type;
        /**
         * A Page or String for headers (null when no material was available) and an Article for
         * article rows.
         */
        public Object payload;
        public int position;

        public Row(int position, int type, Object payload) {
            this.type = type;
            this.payload = payload;
            this.position = position;
        }
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {

        public final TitleRowView itemView;

        public TitleViewHolder(TitleRowView itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        public SectionView sectionView;

        public SectionViewHolder(SectionView sectionView) {
            super(sectionView);
            this.sectionView = sectionView;
        }
    }

    public class TitleRowView extends FrameLayout implements View.OnClickListener {

        /**
         * 24 dp scaled by 0.75, i.e. 18 dp, which is 36 px at density 2.
         */
        public final int padding = Math.round(24f * 0.75f * DisplayUtils.getDisplayMetrics().density);
        public final TextView titleView;
        public final View divider;
        /**
         * -1 until the first measure while the reader is open.
         */
        public int width = -1;
        public int height = -1;
        public Article article;

        public TitleRowView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            titleView = new TextView(getContext());
            titleView.setTextSize(20 * 0.75f);
            // 20 scaled by 0.75 gives 15 sp text.
            titleView.setTextColor(Color.BLACK);
            titleView.setBackgroundColor(Color.TRANSPARENT);
            titleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(titleView);
            divider = new View(getContext());
            divider.setBackgroundColor(0xFFDDDDDD);
            divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            addView(divider);
            setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            PdfReaderActivity activity = reader.getActivity();
            // A header with no following article, or a reader with no activity, ignores the click.
            if (article == null || activity == null) return;
            // Phones set the article with false and then call reloadContent. Tablets pass true and
            // skip the reload here.
            if (!DeviceUtils.isTablet(activity)) {
                activity.setCurrentArticle(article, false);
                activity.reloadContent();
            } else {
                activity.setCurrentArticle(article, true);
            }
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            if (reader.isClosed()) {
                super.onMeasure(widthSpec, heightSpec);
                return;
            }
            // Height is fixed at the reader's article bar height whatever the title length. The
            // title is inset by padding on both sides and placed at 0.84 of padding from the top,
            // e.g. 36 px padding gives y 30.
            width = (View.MeasureSpec.getSize(widthSpec));
            titleView.getLayoutParams().width = width - padding * 2;
            height = ReaderView.articleBarHeight;
            titleView.setX(padding);
            titleView.setY(Math.round(padding * 0.84f));
            divider.setY(height - 1);
            super.onMeasure(widthSpec, heightSpec);
            // The size measured by super is replaced with the full spec width and the fixed
            // height.
            setMeasuredDimension(width, height);
        }
    }

    public class SectionView extends FrameLayout implements View.OnClickListener {

        /**
         * 15 dp side inset, which is 30 px at density 2.
         */
        public final int horizontalPadding = Math.round(20 * 0.75f * DisplayUtils.getDisplayMetrics().density);
        /**
         * 5 dp, the height of the gradient strip shown under a header.
         */
        public final int verticalPadding = Math.round(20 * 0.25f * DisplayUtils.getDisplayMetrics().density);
        public final TextView titleView;
        public final View background;
        public final View divider;
        public final View edge;
        /**
         * Height computed by the last onMeasure, or -1 before that.
         */
        public int measuredHeight = -1;
        public int width = -1;
        /**
         * Set while binding: true when the next row is an article, which selects an inset divider.
         */
        public boolean separatorVisible;
        public Article article;

        public SectionView(Context context) {
            super(context);
            background = new View(getContext());
            // The gradient starts in the unhighlighted colours. updateHighlight changes its
            // colours in place, so it relies on the background being this GradientDrawable.
            background.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffececec, 0xfffafafa}));
            background.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, verticalPadding));
            addView(background);
            titleView = new TextView(getContext());
            titleView.setTextSize(13f);
            titleView.setBackgroundColor(Color.TRANSPARENT);
            titleView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            titleView.setLineSpacing(0, 1.1f);
            titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(titleView);
            divider = new View(getContext());
            divider.setBackgroundColor(0xFFDDDDDD);
            divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            addView(divider);
            // A one-pixel vertical line at the right edge; onMeasure sizes it to the row height.
            edge = new View(getContext());
            edge.setBackgroundColor(0xffececec);
            edge.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(edge);
            setOnClickListener(this);
        }

        /**
         * Compares keys, not object identity, with the activity's current article. It does nothing
         * if the reader is closed or has no activity. A view with no article yet is shown
         * unhighlighted.
         */
        public void updateHighlight() {
            if (reader.isClosed() || reader.getActivity() == null) return;
            Article readerArticle = reader.getActivity().getCurrentArticle();
            if (article != null && readerArticle != null && readerArticle.key.equals(article.key)) {
                setBackgroundColor(0xffdfdfdf);
                titleView.setTextColor(0xff666666);
                ((GradientDrawable) background.getBackground()).setColors(new int[]{0xffcccccc, 0xffdfdfdf});
            } else {
                setBackgroundColor(0xfffafafa);
                titleView.setTextColor(Color.GRAY);
                ((GradientDrawable) background.getBackground()).setColors(new int[]{0xffececec, 0xfffafafa});
            }
        }

        @Override
        public void onClick(View view) {
            PdfReaderActivity activity = reader.getActivity();
            if (activity == null) return;
            // Same phone and tablet split as header rows, but there is no null check on article
            // here.
            if (!DeviceUtils.isTablet(activity)) {
                activity.setCurrentArticle(article, false);
                activity.reloadContent();
            } else {
                activity.setCurrentArticle(article, true);
            }
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            if (reader.isClosed()) {
                super.onMeasure(widthSpec, heightSpec);
                return;
            }
            width = View.MeasureSpec.getSize(widthSpec);
            titleView.getLayoutParams().width = width - horizontalPadding * 2;
            // The title is measured first because the row height comes from it: two paddings plus
            // the title height, e.g. 30 + 30 + 40 = 100 px.
            measureChild(titleView, widthSpec, heightSpec);
            measuredHeight = horizontalPadding * 2 + titleView.getMeasuredHeight();
            titleView.setX(horizontalPadding);
            titleView.setY(horizontalPadding);
            // Before another article the divider is inset by the padding on both sides. Before a
            // header or on the last row it spans the full width.
            if (separatorVisible) {
                divider.getLayoutParams().width = width - horizontalPadding * 2;
                divider.setX(horizontalPadding);
            } else {
                divider.getLayoutParams().width = width;
                divider.setX(0);
            }
            divider.setY(measuredHeight - 1);
            edge.setX(width - 1);
            edge.getLayoutParams().height = measuredHeight;
            // super runs after the children's params are set, and its result is then replaced by
            // the spec width and the computed height.
            super.onMeasure(widthSpec, heightSpec);
            setMeasuredDimension(width, measuredHeight);
        }
    }
}
