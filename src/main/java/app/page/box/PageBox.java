/*
 * Builds one interactive box of a page from its property map: position, icon, thumbnail and HTML5
 * locations. All fields are filled in the constructor, which reads page sizes from the owning
 * PageBoxes and resource paths from its product URI. Positions are stored as fractions of the
 * page. The icon rectangle is placed inside the box in those same page fractions. The getters
 * return copies of the rectangles, so the stored ones stay unchanged.
 */
package app.page.box;

import android.graphics.RectF;
import android.net.Uri;

import com.calvelio.wkpharma.R;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public final class PageBox {
    public final PageBoxes page;
    public final String type;
    public final String contentUrl;
    public final float left;
    public final float top;
    public final float width;
    public final float height;
    public final String externalImagePath;
    public final String thumbnailPath;
    public final String html5Path;
    public final Uri html5Uri;
    public final String html5Root;
    public final String apiKey;
    public final float iconWidth;
    public final float iconHeight;
    public final float iconOffsetLeft;
    public final int iconResId;
    public final RectF bounds;
    public final RectF iconBounds;
    public final Map<String,Object> properties;
    public File contentFile;

    public PageBox(PageBoxes page,
            Map<String,Object> properties) {
        this.page = page;
        this.properties = properties;
        this.contentUrl = (String)properties.get("MLBoxContentURL");
        // Rect values may be numbers or strings: prepending "" turns either into text for
        // Float.valueOf, while a missing key becomes "null" and throws.
        Map<String,Object> rect = (Map<String,Object>)properties.get("MLBoxRect");
        if( rect != null ) {
            this.left = Float.valueOf("" + rect.get("MLBoxLeft"));
            this.top = Float.valueOf("" + rect.get("MLBoxTop"));
            this.width = Float.valueOf("" + rect.get("MLBoxWidth"));
            this.height = Float.valueOf("" + rect.get("MLBoxHeight"));
        } else {
            // Without MLBoxRect the box has zero size. With it, the bounds below divide by the
            // page size, e.g. left 100 and width 200 on a 400-wide page give 0.25 to 0.75.
            this.left = this.top = this.width = this.height = 0;
        }
        // Box bounds relative to the page size
        this.bounds = new RectF(
                this.left / page.pageWidth,
                this.top / page.pageHeight,
                this.left / page.pageWidth + this.width / page.pageWidth,
                this.top / page.pageHeight + this.height / page.pageHeight );
        this.type = (String)properties.get("MLBoxType");
        if( properties.containsKey( "MLIconExternalImage" ) ) {
            // Only the text after the last "resources/" is kept and put under the product's
            // resources folder, e.g. "img/resources/pin.png" gives <product
            // path>/resources/pin.png; a value without that marker is used whole.
            String[] parts = ((String)properties.get("MLIconExternalImage")).split("resources/");
            String fileName = "" + parts[parts.length-1];
            this.externalImagePath = page.product.uri.getPath() + "/resources/" + fileName;
            this.iconResId = 0;
        } else {
            // type must not be null here; PageBoxes skips maps without MLBoxType before building a
            // box. Types with no built-in icon get 0.
            switch( this.type ) {
                case "link":
                    this.iconResId = R.drawable.ic_insert_link_black_60dp;
                    break;
                case "audio":
                    this.iconResId = R.drawable.ic_volume_up_black_60dp;
                    break;
                case "video-youtube":
                case "video-dailymotion":
                case "video":
                    this.iconResId = R.drawable.ic_play_circle_filled_black_60dp;
                    break;
                case "slideshow":
                    this.iconResId = R.drawable.ic_linked_camera_black_60dp;
                    break;
                default:
                    this.iconResId = 0;
            }
            this.externalImagePath = null;
        }
        if( properties.containsKey( "MLIconWidth" ) ) {
            this.iconWidth = Float.valueOf( "" + properties.get("MLIconWidth") );
        } else {
            this.iconWidth = 0;
        }
        if( properties.containsKey( "MLIconHeight" ) ) {
            this.iconHeight = Float.valueOf( "" + properties.get("MLIconHeight") );
        } else {
            this.iconHeight = 0;
        }
        if( properties.containsKey( "MLIconOffset" ) ) {
            Map<String,Object> iconOffset = (Map<String,Object>)properties.get("MLIconOffset");
            // Offsets are scaled by the ratio of the boxFile.info size to the plist page size,
            // then divided by the box size below.
            this.iconOffsetLeft = Float.valueOf( "" + iconOffset.get("MLIconOffsetLeft") ) * page.boxFile.info.width / page.pageWidth;
            float iconOffsetTop = Float.valueOf( "" + iconOffset.get("MLIconOffsetTop") ) * page.boxFile.info.height / page.pageHeight;
            // Icon rectangle relative to the box size
            RectF iconBounds = new RectF(
                    this.iconOffsetLeft / this.width,
                    iconOffsetTop / this.height,
                    iconOffsetLeft / this.width + iconWidth / this.width,
                    iconOffsetTop / this.height + iconHeight / this.height);

            final float boxPixelWidth = this.bounds.width();
            final float boxPixelHeight = this.bounds.height();

            // Adds the icon's offset fraction of the box size to the box centre, e.g. bounds
            // 0.25..0.75 with iconBounds.left 0.1 gives 0.75 - 0.25 + 0.05 = 0.55 as the icon's
            // centre x.
            final float iconCenterX = this.bounds.right - boxPixelWidth/2.f + iconBounds.left * boxPixelWidth;
            final float iconCenterY = this.bounds.bottom - boxPixelHeight/2.f + iconBounds.top * boxPixelHeight;
            final float iconPixelWidth = iconBounds.width() * boxPixelWidth;
            final float iconPixelHeight = iconBounds.height() * boxPixelHeight;

            // The icon rectangle is centred on that point, so the offset moves the icon's centre,
            // not its corner.
            this.iconBounds = new RectF(
                    iconCenterX - iconPixelWidth/2.f,
                    iconCenterY - iconPixelHeight/2.f,
                    iconCenterX + iconPixelWidth/2.f,
                    iconCenterY + iconPixelHeight/2.f);

        } else {
            this.iconOffsetLeft = 0;
            // Without MLIconOffset there are no icon bounds, even when icon width and height are
            // set.
            this.iconBounds = null;
        }
        if( properties.containsKey( "MLBoxThumbnail" ) ) {
            String[] parts = ((String)properties.get("MLBoxThumbnail")).split("resources/");
            String fileName = "" + parts[parts.length-1];
            this.thumbnailPath = page.product.uri.getPath() + "/resources/" + fileName;
        } else {
            this.thumbnailPath = null;
        }
        if( properties.containsKey( "MLBoxAPIKey" ) ) {
            this.apiKey = (String)properties.get("MLBoxAPIKey");
        } else {
            this.apiKey = null;
        }
        if( properties.containsKey( "MLBoxHtml5Zip" ) ) {
            String[] parts = ((String)properties.get("MLBoxHtml5Zip")).split("resources/");
            String fileName = parts[parts.length-1];
            this.html5Path = page.product.uri.getPath() + "/resources/" + fileName;
            // normalize folds . and .. segments out of the absolute path before it becomes a file
            // URI.
            this.html5Uri = Uri.parse( "file://" + FilenameUtils.normalize( new File( this.html5Path ).getAbsolutePath() ) );
        } else {
            this.html5Path = null;
            // Without MLBoxHtml5Zip, the URI falls back to contentUrl under content/boxes, and a box
            // without either has none.
            this.html5Uri = this.contentUrl == null ? null : Uri.parse( "file://" + FilenameUtils.normalize( new File( page.product.uri.getPath() + "/content/boxes", this.contentUrl ).getAbsolutePath() ) );
        }
        if( properties.containsKey( "MLHtml5Root" ) ) {
            this.html5Root = (String)properties.get("MLHtml5Root");
        } else {
            this.html5Root = null;
        }
    }

    public RectF getIconBounds() {
        // Returns a copy, so callers can change it without moving the box's icon.
        return new RectF(this.iconBounds);
    }

    public RectF getBounds() {
        return new RectF(this.bounds);
    }
}
