/*
 * Supplies slideshow pages to the ViewPager. Each position becomes a PageView that shows the photo
 * decoded from local storage, together with the slideshow title and the photo's caption. When the
 * pager drops a page, that page's bitmap is recycled.
 */
package app.pdf.reader.page;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.slideshow.Photo;

import java.util.List;
import java.util.Locale;

/**
 * Implementation of {@link PagerAdapter} for the Reader view.
 */
public class PageAdapter extends PagerAdapter {

    public final CloseButtonView view;

    /**
     * A raw list whose elements are cast to Photo in instantiateItem, so an element of any other
     * type fails there.
     */
    public final List items;

    public final String resourcePath;

    public PageAdapter(CloseButtonView view, List items, String resourcePath) {
        this.view = view;
        this.items = items;
        this.resourcePath = resourcePath;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Photo photo = (Photo) items.get(position);
        final PageView pageView = new PageView(view.getContext());
        // For resourcePath "/data/book" and pictureUrl "p1.jpg", the file read is
        // "/data/book/resources/p1.jpg"; the null locale applies no localisation.
        final String path = String.format((Locale) null, "%s/resources/%s", resourcePath, photo.pictureUrl);
        // The same slideshow title is shown on every page; view.slideshow must be set before pages are
        // created.
        final String title = view.slideshow.title;
        final String caption = photo.pictureCaption;
        // decodeFile returns null when the file is missing or is not an image, which leaves the
        // page without a picture.
        pageView.bitmap = BitmapFactory.decodeFile(path);
        pageView.image.setImageBitmap(pageView.bitmap);
        if (title != null) {
            pageView.title.setText(title);
        }
        if (caption != null) {
            pageView.subtitle.setText(caption);
        }
        // Brings the zoom attacher in line with the drawable just set, or resets it when zooming
        // is disabled.
        if (pageView.attacher.enabled) {
            pageView.attacher.update(pageView.attacher.imageView.getDrawable());
        } else {
            pageView.attacher.reset();
        }
        container.addView(pageView);
        // The page view itself serves as the key object, which is why isViewFromObject compares by
        // identity.
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final PageView v = (PageView) object;
        if (v.bitmap != null) {
            // A recycled bitmap can no longer be drawn, so this step must stay paired with
            // removing the view.
            v.bitmap.recycle();
        }
        container.removeView(v);
    }
}
