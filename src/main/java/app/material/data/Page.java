/*
 * Describes one page of a Material: its id, label, size and the sources of its thumbnail,
 * low-definition and high-definition images, kept in a Parcelable PageInfo, plus an optional tile
 * set. Material's parse handler builds each page and then calls the setters as child elements
 * arrive. The URI getters append the relative sources to the storage uri. Construction also
 * creates a PageBoxes loader for the storage and this page.
 */
package app.material.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.page.box.PageBoxes;

public class Page {
	public final Material material;

	/**
	 * Final, and the setters change it in place; only this part of a page can be written to a
	 * Parcel.
	 */
	public final PageInfo info = new PageInfo();
	public final String id;
	public final String label;
	/**
	 * Duplicate of index of this Page from material
	 */
	public int index;
	/**
	 * Raw boxes attribute, null when the element has none.
	 */
	public String boxes;
	public final PageBoxes loader;

	public TileSet tileSet;

	public static class PageInfo implements Parcelable {

		public String thumbFormat;
		public String thumbSrc;
		public boolean thumbEncrypted;
		public String hdFormat;
		public String hdSrc;
		/** index following '#' in the high definition source, 1 if absent */
		public int hdIndex;
		public boolean hdEncrypted;
		public String ldFormat;
		public String ldSrc;
		public boolean ldEncrypted;

		public float width;
		public float height;
		public boolean landscape;

		public PageInfo() {}

		// implements Parcelable
		@Override
		public int describeContents() {
			return 0;
		}

		// implements Parcelable
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order must match the read order in PageInfo(Parcel) field for field;
			// hdIndex comes after the ld fields, and booleans are written as 1 or 0.
			dest.writeString(thumbFormat);
			dest.writeString(thumbSrc);
			dest.writeInt(thumbEncrypted ? 1 : 0);
			dest.writeString(hdFormat);
			dest.writeString(hdSrc);
			dest.writeInt(hdEncrypted ? 1 : 0);
			dest.writeString(ldFormat);
			dest.writeString(ldSrc);
			dest.writeInt(ldEncrypted ? 1 : 0);
			dest.writeInt(hdIndex);
			dest.writeFloat(width);
			dest.writeFloat(height);
			dest.writeInt(landscape ? 1 : 0);
		}

		public static final Creator<PageInfo> CREATOR = new Creator<PageInfo>() {

			@Override
			public PageInfo createFromParcel(Parcel source) {
				return new PageInfo(source);
			}

			@Override
			public PageInfo[] newArray(int size) {
				return new PageInfo[size];
			}
		};

		/**
		 * Reads fields in exactly the order writeToParcel wrote them.
		 */
		public PageInfo(Parcel source) {
			thumbFormat = source.readString();
			thumbSrc = source.readString();
			thumbEncrypted = toBoolean(source.readInt());
			hdFormat = source.readString();
			hdSrc = source.readString();
			hdEncrypted = toBoolean(source.readInt());
			ldFormat = source.readString();
			ldSrc = source.readString();
			ldEncrypted = toBoolean(source.readInt());
			hdIndex = source.readInt();
			width = source.readFloat();
			height = source.readFloat();
			landscape = toBoolean(source.readInt());
		}

	}

	/**
	 * Any nonzero value gives true.
	 */
	public static boolean toBoolean(int i) {
		return i != 0;
	}

	/**
	 * Constructor for the page descriptor
	 * @param material Material containing the page
	 * @param id Page ID
	 */
	public Page(Material material, int index, String id, String label, String title, float width, float height, String boxes) {
		this.material = material;
		this.id = id;
		this.label = label;
		info.width = width;
		info.height = height;
		// Strictly wider than high: 800x600 is landscape, 600x600 is not.
		info.landscape = (width > height);
		this.index = index;
		this.boxes = boxes;
		this.loader = new PageBoxes(material.storage, this);
	}

	public Uri getLowDefUri() {
		// Concatenates the storage uri, "/" and the source; when no ldpage was read, the source is
		// null and the text ends in "null".
		return Uri.parse(material.storage.uri + "/" + info.ldSrc);
	}

	public Uri getThumbnailUri() {
		return Uri.parse(material.storage.uri + "/" + info.thumbSrc);
	}

	/**
	 * Sets the low resolution page
	 */
	public void setLowDef(String ldFormat, String ldSrc, boolean ldEncrypted) {
		info.ldFormat = ldFormat;
		info.ldSrc = ldSrc;
		info.ldEncrypted = ldEncrypted;
	}

	/**
	 * Sets the thumbnail for the page
	 */
	public void setThumbnail(String thumbFormat, String thumbSrc, boolean thumbEncrypted) {
		info.thumbFormat = thumbFormat;
		info.thumbSrc = thumbSrc;
		info.thumbEncrypted = thumbEncrypted;
	}


	/**
	 * Sets the high resolution page; a "#n" suffix of the source gives its index
	 */
	public void setHighDef(String hdFormat, String hdSrc, boolean hdEncrypted) {
		// A "#n" suffix is split off: "p1.pdf#3" gives index 3 and source "p1.pdf". Without '#'
		// the index is 1 and the source is kept whole. A non-numeric or empty suffix throws
		// NumberFormatException.
		int i = hdSrc.lastIndexOf("#");
		if (i != -1) {
			info.hdIndex = Integer.valueOf(TextUtils.substring(hdSrc, i + 1, hdSrc.length()));
		} else {
			info.hdIndex = 1;
		}
		info.hdFormat = hdFormat;
		info.hdSrc = i != -1 ? TextUtils.substring(hdSrc, 0, i) : hdSrc;
		info.hdEncrypted = hdEncrypted;
	}

	/**
	 * Replaces the tile set of the page with an empty one
	 */
	public void addTileSet(int xCount, int yCount) {
		// The counts are not stored; the new set starts empty.
		tileSet = new TileSet();
	}
}
