/*
 * Parses manifest.xml under a root URI with a SAX reader and builds one ContentProduct for each
 * product element, in document order. The constructor does all the work. It sets up the fields,
 * then hands an inner ManifestHandler to the reader. The handler's startElement appends each
 * product to the list and indexes it by href. External entities are turned off before parsing. A
 * parse failure is logged with its stack trace rather than thrown, so the constructor returns
 * holding the products read before the error.
 */
package app.content;

import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ContentManifest {
    public ContentKeys keys;
    public final Uri root;
    public List<ContentProduct> products;
    /**
     * Keyed by href; when an href repeats, this map keeps the last product while the list holds
     * both.
     */
    public Hashtable<String, ContentProduct> productsByHref;
    public ContentManifest manifest;

    public class ManifestHandler extends DefaultHandler {
        // Open element count per tag name
        public final Hashtable<String, Integer> depthByTag;

        public ManifestHandler() {
            this.depthByTag = new Hashtable<>();
        }

        @Override
        public void startElement(String uri, String tag, String qName, Attributes attributes) {
            // The count goes up by one for each open element with this local name, e.g. a product
            // nested in a product gives 2.
            int depth = 1;
            if(this.depthByTag.containsKey(tag)) {
                depth = this.depthByTag.get(tag) + 1;
            }

            this.depthByTag.put(tag, depth);

            if(tag.equals("product")) {
                Log.d("MLFoundation", "ContentManifest() -> product " + attributes.getValue("", "href"));

                // The encrypted flag is false when the attribute is missing, empty, "0" or
                // "false", and true for any other value such as "1".
                ContentProduct product = new ContentProduct(
                        manifest,
                        attributes.getValue("", "href"),
                        attributes.getValue("", "readername"),
                        attributes.getValue("", "readerversion"),
                        attributes.getValue("", "type"),
                        !(attributes.getValue("", "encrypted") == null || attributes.getValue("", "encrypted").equals("0") || attributes.getValue("", "encrypted").isEmpty() || attributes.getValue("", "encrypted").equals("false")),
                        attributes.getValue("", "key"),
                        keys,
                        attributes.getValue("", "title"),
                        attributes.getValue("", "subtitle")
                );
                products.add(product);
                productsByHref.put(product.href, product);
            }
        }

        @Override
        public void endElement(String uri, String tag, String qName) {
            if(this.depthByTag.containsKey(tag)) {
                int currentDepth = this.depthByTag.get(tag);

                // The entry is removed rather than stored as 0, so a tag with no open elements has
                // no key.
                if(currentDepth <= 1) {
                    this.depthByTag.remove(tag);
                } else {
                    this.depthByTag.put(tag, currentDepth - 1);
                }
            }
        }
    }

    public ContentManifest(ContentKeys keys, Uri rootPath) {
        this.root = rootPath;
        this.products = new ArrayList<>();
        this.productsByHref = new Hashtable<>();
        // The inner handler passes this field as each product's manifest.
        this.manifest = this;
        this.keys = keys;

        Log.i("MLFoundation","new ContentManifest() from " + rootPath.getPath() + "/manifest.xml");

        XMLReader xmlReader;

        try {
            xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Local names are matched, so namespace processing is on, as Android's parser has it.
            xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
            xmlReader.setContentHandler(new ManifestHandler());
            // The file is opened from the root's path plus /manifest.xml, so the root must be a
            // file URI of the unpacked directory.
            xmlReader.parse(new InputSource(new FileInputStream(rootPath.getPath() + "/manifest.xml")));
        } catch (Exception e) {
            Log.e("MLFoundation","ContentManifest() -> " + e.toString());
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                Log.e("MLFoundation","    " + stackTraceElement.toString());
            }
        }

    }
}
