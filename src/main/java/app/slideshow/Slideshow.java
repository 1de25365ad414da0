/*
 * Builds a slideshow from a key-value map. Each map in the "photos" list becomes a Photo, in
 * order, and the four text fields default to empty strings when their keys are absent.
 */
package app.slideshow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Slideshow {
	public final List<Photo> photos;

	public final String title;
	public final String description;
	public final String formatName;
	public final String formatVersion;

	public Slideshow(Map<String, Object> data) {

		// extract photos
		final List<Map> photosData;
		if (data.containsKey("photos")) {
			// Unchecked cast: a value that is not a List throws ClassCastException, and a null
			// value makes size() throw.
			photosData = (List<Map>) data.get("photos");
		} else {
			photosData = Collections.emptyList();
		}
		photos = new ArrayList<>(photosData.size());
		for (Map photoData : photosData) {
			photos.add(new Photo(photoData));
		}

		// A key that is present with a null value yields null, not "", because only containsKey is
		// tested.
		title = data.containsKey("MLSlideshowTitle") ? (String) data.get("MLSlideshowTitle") : "";
		description = data.containsKey("MLSlideshowDescription") ? (String) data.get("MLSlideshowDescription") : "";
		formatVersion = data.containsKey("MLFormatVersion") ? (String) data.get("MLFormatVersion") : "";
		formatName = data.containsKey("MLFormatName") ? (String) data.get("MLFormatName") : "";
	}

	@Override
	public String toString() {
		// A null Locale applies no localization; the array fills the five %s in order, with the
		// photo list under the mPages label.
		return String.format(null,
				"mPages: %s\n" +
						"mTitle: %s\n" +
						"mDescription: %s\n" +
						"mFormatVersion: %s\n" +
						"mFormatName: %s",
				new Object[]{
						photos.toString(),
						title,
						description,
						formatVersion,
						formatName
				}
		);
	}
}
