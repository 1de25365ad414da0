/*
 * Reads a paged publication's description from material.xml in the storage directory by
 * SAX-parsing it during construction. The inner handler counts open elements by local name. Text
 * inside the document element fills the title, subtitle and issue fields. Page elements inside
 * data become Page objects, stored in both the ordered list and the id table, and ldpage,
 * thumbnail, hdpage, tileset and tile elements are attached to the most recent page. A navigation
 * direction of "reverse" makes endDocument reverse the list and renumber it; parse errors are
 * logged and leave whatever was read before them.
 */
package app.material.data;

import android.util.Log;

import app.content.ContentProduct;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Material {

	public static final String TAG = Material.class.getName() + "_TAG";

	public ContentProduct storage;
	public String title = "";
	public String subtitle;
	public String issueDate = null;
	public int issueDay;
	public int issueMonth;
	public int issueYear;

	/**
	 * Set while parsing by a navigation element and read only in endDocument, so it must be known
	 * before the document ends.
	 */
	public boolean reverseOrder = false;
	/**
	 * Keyed by the id attribute; a repeated id replaces the table entry while both pages stay in
	 * the list, and a page without an id makes Hashtable.put throw, ending the parse in the
	 * constructor's catch.
	 */
	public final Hashtable<String,Page> pagesById = new Hashtable<>();
	public final ArrayList<Page> pages = new ArrayList<>();

	/**
	 * Out-of-range indexes give null instead of throwing: with 3 pages, getPage(3) and getPage(-1)
	 * both return null.
	 */
	public Page getPage(int n) {
		if ((pages.size() <= n) || (0 > n)) return null;
		return pages.get(n);
	}

	public Page[] getPages() {
		return pages.toArray( new Page[ pages.size() ] );
	}


	/**
	 * Non-static, so the callbacks write straight into the enclosing Material's fields.
	 */
	public class MaterialHandler extends DefaultHandler {

		/** Number of currently open elements per local name */
		public final Hashtable<String, Integer> openTags = new Hashtable<String, Integer>();

		/**
		 * Stays set after its page closes; children are still only taken while a page element is
		 * open.
		 */
		public Page currentPage = null;

		/**
		 * Closed tags are removed from the table, so a tag that is not open, or never was, reports
		 * 0.
		 */
		public final int getTagDepth(String tag) {
			if (openTags.containsKey(tag)) {
				return openTags.get(tag);
			} else {
				return 0;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Each check tests only the open count of a tag, not its parent, so a title anywhere
			// inside one document element is taken; whitespace between elements falls through
			// every branch.
			if (getTagDepth("document") == 1) {
				// Only the slice start..start+length belongs to this call. A parser may split one
				// text node across several calls: title, subtitle and issue date append each chunk,
				// while the numbers keep only the last chunk.
				String value = new String(ch).substring(start, start + length);
				if (getTagDepth("title") == 1) {
					Log.d(TAG, "Material() -> title = " + value);
					title += value;
				} else if (getTagDepth("subtitle") == 1) {
					Log.d(TAG, "Material() -> subtitle = " + value);
					subtitle = subtitle == null ? value : subtitle + value;
				} else if (getTagDepth("issuedate") == 1) {
					Log.d(TAG, "Material() -> issuedate = " + value);
					issueDate = issueDate == null ? value : issueDate + value;
				} else if (getTagDepth("issueyear") == 1) {
					Log.d(TAG, "Material() -> issueyear = " + value);
					try {
						// Integer.valueOf accepts only plain digits: "12" gives 12, while " 12" or
						// "12a" throws and the field becomes 0.
						issueYear = Integer.valueOf(value);
					} catch (NumberFormatException e) {
						issueYear = 0;
					}
				} else if (getTagDepth("issuemonth") == 1) {
					Log.d(TAG, "Material() -> issuemonth = " + value);
					try {
						issueMonth = Integer.valueOf(value);
					} catch (NumberFormatException e) {
						issueMonth = 0;
					}
				} else if (getTagDepth("issueday") == 1) {
					Log.d(TAG, "Material() -> issueday = " + value);
					try {
						issueDay = Integer.valueOf(value);
					} catch (NumberFormatException e) {
						issueDay = 0;
					}
				}
			}
		}

		@Override
		public void endDocument() {
			// Runs after every page has been added, so the creation indexes are rewritten: with 3
			// pages, the first one parsed ends at index 2; pagesById is keyed by id and needs no
			// change.
			if (reverseOrder) {
				Collections.reverse(pages);
				for (int i = 0; i < pages.size(); i++) {
					pages.get(i).index = i;
				}
			}
		}

		@Override
		public void endElement(String uri, String name, String qName) {
			// End tags that were never counted are ignored, and a count at 1 is removed rather
			// than kept at 0.
			if (openTags.containsKey(name)) {
				if (openTags.get(name) <= 1) {
					openTags.remove(name);
				} else {
					openTags.put(name, openTags.get(name) - 1);
				}
			}
		}

		@Override
		public void startElement(String uri, String name, String qName, Attributes attributes) {
			// Counted before the checks, so a page's children see page depth 1 and a data element
			// sees its own depth of 1.
			openTags.put(name, openTags.containsKey(name) ? openTags.get(name) + 1 : 1);
			if (getTagDepth("data") == 1) {
				if (name.equals("page")) {
					Log.d(TAG, "Material() -> page " + attributes.getValue("","id"));
					// The index is the current list size, so pages are numbered 0, 1, 2 in
					// document order; a missing or non-numeric width or height throws and ends the
					// parse.
					Page page = new Page(Material.this, pages.size(), attributes.getValue("","id"), attributes.getValue("","label"), attributes.getValue("","title"), Float.valueOf(attributes.getValue("", "width")), Float.valueOf(attributes.getValue("", "height")), attributes.getValue("", "boxes"));
					currentPage = page;
					pagesById.put(currentPage.id, currentPage);
					pages.add(currentPage);
				} else if (currentPage != null && getTagDepth("page") == 1) {
					if (name.equals("ldpage")) {
						Log.d(TAG, "Material() -> page " + currentPage.id + " -> ldpage " + attributes.getValue("", "src"));
						// Only "1" or "true" mark the source as encrypted; any other value, or
						// none, gives false.
						currentPage.setLowDef(attributes.getValue("", "format"), attributes.getValue("", "src"), attributes.getValue("", "encrypted") != null && (attributes.getValue("", "encrypted").equals("1") || attributes.getValue("", "encrypted").equals("true")));
					} else if (name.equals("thumbnail")) {
						Log.d(TAG, "Material() -> page " + currentPage.id + " -> thumbnail " + attributes.getValue("", "src"));
						currentPage.setThumbnail(attributes.getValue("", "format"), attributes.getValue("", "src"), attributes.getValue("", "encrypted") != null && (attributes.getValue("", "encrypted").equals("1") || attributes.getValue("", "encrypted").equals("true")));
					} else if (name.equals("hdpage")) {
						Log.d(TAG, "Material() -> page " + currentPage.id + " -> hdpage " + attributes.getValue("", "src"));
						currentPage.setHighDef(attributes.getValue("", "format"), attributes.getValue("", "src"), attributes.getValue("", "encrypted") != null && (attributes.getValue("", "encrypted").equals("1") || attributes.getValue("", "encrypted").equals("true")));
					} else if (name.equals("tileset")) {
						Log.d(TAG, "Material() -> tileset " + Integer.valueOf(attributes.getValue("", "xcount")) + "x" + Integer.valueOf(attributes.getValue("", "ycount")));
						// Replaces any earlier tile set of this page, dropping the tiles already
						// added to it.
						currentPage.addTileSet(Integer.valueOf(attributes.getValue("", "xcount")), Integer.valueOf(attributes.getValue("", "ycount")));
					} else if (getTagDepth("tileset") == 1 && name.equals("tile")) {
						if (currentPage.tileSet != null) {
							Log.d(TAG, "Material() -> tile " + attributes.getValue("", "src"));
							TileSet tileSet = currentPage.tileSet;
							// the tile attributes are only validated, not stored
							Integer.valueOf(attributes.getValue("", "width"));
							Integer.valueOf(attributes.getValue("", "height"));
							tileSet.tiles.add(new Tile());
						}
					}
				}
			} else if (getTagDepth("document") == 1) {
				// Only seen outside data; any direction other than "reverse" leaves the flag as it
				// was, so it is never cleared.
				if (name.equals("navigation")) {
					String direction = attributes.getValue("", "direction");
					if (direction != null && direction.equals("reverse")) {
						reverseOrder = true;
					}
				}
			}
		}
	}

	/**
	 * Parsing is synchronous, and storage is assigned first because every Page built during the
	 * parse reads material.storage.
	 */
	public Material(ContentProduct storage) {
		this.storage = storage;
		try {
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// Local names are matched, so namespace processing is on, as Android's parser has it.
			reader.setFeature("http://xml.org/sax/features/namespaces", true);
			// do not resolve external entities
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
				// feature not supported by this parser
			}
			MaterialHandler handler = new MaterialHandler();
			reader.setContentHandler(handler);
			Log.i(TAG, "parse material.xml");
			// The path is the storage uri's path plus "/material.xml"; the stream is closed even
			// when parse throws.
			try (FileInputStream input = new FileInputStream(this.storage.uri.getPath() + "/material.xml")) {
				reader.parse(new InputSource(input));
			}
		} catch (Exception e) {
			Log.e(TAG, "Material() -> " + e.toString());
			for (StackTraceElement element : e.getStackTrace()) {
				Log.e(TAG, "    " + element.toString());
			}
		}
	}
}
