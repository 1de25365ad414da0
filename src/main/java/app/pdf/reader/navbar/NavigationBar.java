/*
 * Builds the reader's top bar as a FrameLayout with five children: a centred bold title, a smaller
 * date subtitle below it, a back icon on the left that closes the reader, an optional articles
 * icon on the right, and a one-pixel grey line along the bottom. The constructor creates and adds
 * each child once, taking colours, icons and texts from the reader's configuration and material.
 * onMeasure then sizes and places the children by hand from the toolbar height. It recomputes that
 * layout only when the measured width changes.
 */
package app.pdf.reader.navbar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.reader.pdf.core.DeviceUtils;
import app.material.data.Material;
import pdf.reader.util.DisplayUtils;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implementation of {@link FrameLayout} for the toolbar of the Reader view.
 */
public final class NavigationBar extends FrameLayout {
    /**
     * Supplies the configuration, material, summary and activity, and is kept so the click
     * handlers and onMeasure can query it after construction.
     */
    public final PdfReader reader;
    public final TextView titleView, subtitleView;
    /**
     * articlesButton is null when the articles conditions in the constructor fail, so every use of
     * it must check for null.
     */
    public final ImageView backButton, articlesButton;
    public final View divider;

    public NavigationBar(Context context, PdfReader reader) {
        super(context);
        this.reader = reader;
        // May be null; then the title and subtitle are still created and styled but get no text.
        Material material = reader.getMaterial();
        this.setBackgroundColor(reader.getConfiguration().getNavigationTintColor(context));
        titleView = new TextView(getContext());
        if (material != null) {
            final String text =
                    reader.getConfiguration().getNavigationTitleForDocument();
            // A configured title takes precedence, and the material's own title is used only when
            // the configuration returns null.
            titleView.setText(text == null ? material.title : text);
        }
        titleView.setTextColor(reader.getConfiguration().getNavigationTextColor());
        titleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        titleView.setTextSize(18);
        titleView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        titleView.setGravity(Gravity.CENTER);
        titleView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(titleView);

        subtitleView = new TextView(getContext());
        if (material != null) {
            try {
                final String issueDate = material.issueDate;
                if (issueDate != null) {
                    // At most the first 10 characters are parsed as yyyy-MM-dd, so a string like
                    // "YYYY-MM-DDThh:mm:ss" works, and so does "2026-1-5".
                    final Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                            .parse(issueDate.substring(0, Math.min(10, issueDate.length())));
                    final String s =
                            reader.getConfiguration().getNavigationSubTitleDateFormatter()
                                    .format(date);
                    // Upper-cases only the first character of the formatted date, so a formatter
                    // that yields "monday, 5 January" shows "Monday, 5 January"; toUpperCase here
                    // uses the default locale.
                    subtitleView.setText(s.substring(0, 1).toUpperCase().concat(s.substring(1)));
                }
            } catch (ParseException e) {
                // Reached only when the issueDate prefix fails to parse. The date is then rebuilt
                // from the separate year, month and day fields, which are passed to Calendar.set
                // unchanged, and formatted in the device locale's full style without the
                // capitalisation step above.
                final Calendar calendar = Calendar.getInstance();
                calendar.set(material.issueYear, material.issueMonth, material.issueDay);
                final DateFormat dateFormat =
                        SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL, Locale.getDefault());
                subtitleView.setText(dateFormat.format(calendar.getTime()));
            }
        }
        subtitleView.setTextColor(this.reader.getConfiguration().getNavigationTextColor());
        subtitleView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        subtitleView.setTextSize(14);
        subtitleView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(subtitleView);

        backButton = new ImageView(getContext());
        backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backButton.setImageDrawable(
                getResources().getDrawable(this.reader.getConfiguration().getBackIcon(), null));
        backButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Shows a faint dark tint while the finger is down and clears it on release or
                // cancel; returning false leaves the event unconsumed so the click listener below
                // still fires.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    backButton.setBackgroundColor(0x19000000);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                        event.getAction() == MotionEvent.ACTION_UP) {
                    backButton.setBackgroundColor(Color.TRANSPARENT);
                }
                return false;
            }
        });
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationBar.this.reader.close();
            }
        });
        // The icon is tinted with the text colour only when that colour is not black; with black
        // text the drawable keeps its own colours.
        if (this.reader.getConfiguration().getNavigationTextColor() != Color.BLACK) {
            backButton.setColorFilter(this.reader.getConfiguration().getNavigationTextColor());
        }
        addView(backButton);

        // The articles button is created only when articles mode is on and the summary holds at
        // least one article.
        if (this.reader.getConfiguration().isArticlesModeEnabled()
                && this.reader.getSummary() != null
                && this.reader.getSummary().articles.size() > 0) {
            articlesButton = new ImageView(getContext());
            articlesButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            articlesButton.setImageDrawable(
                    getResources().getDrawable(this.reader.getConfiguration().getArticlesIcon(), null));
            articlesButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        articlesButton.setBackgroundColor(0x19000000);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                            event.getAction() == MotionEvent.ACTION_UP) {
                        articlesButton.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return false;
                }
            });
            articlesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PdfReaderActivity activity = NavigationBar.this.reader.getActivity();
                    if (activity != null) {
                        // Tablets open the article panel in the existing reader layout, passing
                        // its current collapsed state, while other devices reload the activity
                        // content instead. Nothing happens if there is no activity, or on a tablet
                        // without a reader layout.
                        if (DeviceUtils.isTablet(activity)) {
                            if (activity.readerLayout != null) {
                                activity.readerLayout.openArticle(activity.readerLayout.articlesCollapsed, null, true);
                            }
                        } else {
                            activity.reloadContent();
                        }
                    }
                }
            });
            if (this.reader.getConfiguration().getNavigationTextColor() != Color.BLACK) {
                articlesButton.setColorFilter(this.reader.getConfiguration().getNavigationTextColor());
            }
            addView(articlesButton);
        } else {
            articlesButton = null;
        }

        divider = new View(getContext());
        // A light grey line one pixel high that spans the full width; onMeasure moves it to the
        // bottom row of the bar.
        divider.setBackgroundColor(0xffcfcfcf);
        divider.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        addView(divider);
    }

    /**
     * Both fields start at -1, which no measured width equals, so the first onMeasure always
     * computes the layout and later passes with the same width reuse it.
     */
    public int lastWidth = -1;
    public int toolbarHeight = -1;

    /**
     * Returns 64 dp in portrait and 56 dp otherwise, converted to pixels; at density 2.0 that is
     * 128 px in portrait and 112 px in landscape.
     */
    public int getToolbarHeight() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ?
                Math.round(64.0f * DisplayUtils.getDisplayMetrics().density) :
                Math.round(56.0f * DisplayUtils.getDisplayMetrics().density);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Once the reader is closed, the bar falls back to ordinary FrameLayout measuring and
        // leaves its children alone.
        if (reader.isClosed()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Child geometry is redone only on a width change, so a new height from getToolbarHeight
        // takes effect only when the width changes too.
        if (lastWidth != width) {
            lastWidth = width;
            toolbarHeight = getToolbarHeight();
            if (!reader.isClosed()) {
                // With toolbarHeight 128, the title sits at y 6 with height 64 and the subtitle at
                // y 58 with height 64, so the two halves overlap by 12 px and are both pulled
                // toward the centre.
                titleView.setY(toolbarHeight / 20);
                titleView.getLayoutParams().width = lastWidth;
                titleView.getLayoutParams().height = toolbarHeight / 2;
                subtitleView.setY(toolbarHeight / 2 - toolbarHeight / 20);
                subtitleView.getLayoutParams().width = lastWidth;
                subtitleView.getLayoutParams().height = toolbarHeight / 2;
                // A fifth of the height as padding on each side, 25 px at 128, leaves a 78 px icon
                // inside a 128 px square touch target.
                backButton.setPadding(toolbarHeight / 5, toolbarHeight / 5, toolbarHeight / 5, toolbarHeight / 5);
                backButton.getLayoutParams().height = toolbarHeight;
                backButton.getLayoutParams().width = toolbarHeight;
                if (articlesButton != null) {
                    // Uses the back button's width, which was just set to toolbarHeight, so both
                    // icons get the same padding.
                    articlesButton.setPadding(backButton.getLayoutParams().width / 5,
                            backButton.getLayoutParams().width / 5,
                            backButton.getLayoutParams().width / 5,
                            backButton.getLayoutParams().width / 5);
                    articlesButton.getLayoutParams().height = toolbarHeight;
                    articlesButton.getLayoutParams().width = toolbarHeight;
                    // Pins the articles button to the right edge; at width 1080 and height 128 its
                    // x is 952.
                    articlesButton.setX(lastWidth - articlesButton.getLayoutParams().width);
                }
                // At height 128 the divider occupies row 127, the bottom pixel row of the bar.
                divider.setY(toolbarHeight - 1);
            }
        }
        // Layout params are updated before super.onMeasure so the children are measured at their
        // new sizes. The bar's own size is then forced to the full width and the toolbar height,
        // whatever height the spec asked for.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(lastWidth, toolbarHeight);
    }
}
