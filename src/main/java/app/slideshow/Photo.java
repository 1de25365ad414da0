/*
 * Builds one photo from a key-value map. URL and caption default to empty strings when absent,
 * while width and height must be Integers or construction throws.
 */
package app.slideshow;

import java.util.Map;

public final class Photo {
	public final String pictureUrl;
	public final String pictureCaption;

	public Photo(Map<String, Object> data) {
		pictureUrl = data.containsKey("MLPictureURL") ? (String) data.get("MLPictureURL") : "";
		pictureCaption = data.containsKey("MLPictureCaption") ? (String) data.get("MLPictureCaption") : "";

		// width and height are required, but not stored
		((Integer) data.get("MLPictureWidth")).intValue();
		((Integer) data.get("MLPictureHeight")).intValue();
	}
}
