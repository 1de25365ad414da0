/*
 * Parses a plist file with the platform DOM parser and turns its root dict into Java objects by
 * recursion. parsePlist checks the file and the root element. parseValue maps one element by its
 * tag and calls itself for dict and array children. firstElement and nextElement step over the
 * text, whitespace and comment nodes between elements. No state is kept between calls.
 */
package app.path;

import android.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads XML property lists (box files, the summary, slideshows). A dict gives a Map, an array an
 * ArrayList, string a String, integer an Integer, real a Double, true and false a Boolean, date a
 * Date and data a byte array.
 */
public final class PathEncoder {

    private PathEncoder() {}

    /**
     * The root element of the plist must be a dict. A missing file throws IOException; a file
     * that is not such a plist throws ResourceException.
     */
    public static Map<String, Object> parsePlist(String path) throws IOException, ResourceException {
        File file = new File(path);
        // A directory or a missing path fails here, before any parsing.
        if (!file.isFile()) {
            throw new IOException("No plist at " + path);
        }
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // External entities, such as the DTD that plists name, resolve to nothing, so a plist
            // pulls in no other file and nothing is fetched.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = builder.parse(file);
            // The document element is the plist wrapper; its first child element is the value that
            // is returned.
            Element root = firstElement(document.getDocumentElement());
            if (root == null || !root.getTagName().equals("dict")) {
                // Thrown inside the try, so the caller sees it as a ResourceException.
                throw new IllegalArgumentException("The plist root is not a dict");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> dict = (Map<String, Object>) parseValue(root);
            return dict;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ResourceException("Malformed plist " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * Only element children count; the result is null when there are none.
     */
    private static Element firstElement(Node parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private static Element nextElement(Node node) {
        for (Node next = node.getNextSibling(); next != null; next = next.getNextSibling()) {
            if (next instanceof Element) {
                return (Element) next;
            }
        }
        return null;
    }

    private static Object parseValue(Element element) throws ParseException {
        // The trimmed text is used for numbers, dates and data only; strings and keys keep their
        // surrounding spaces.
        String text = element.getTextContent().trim();
        switch (element.getTagName()) {
            case "dict":
                Map<String, Object> dict = new HashMap<>();
                // Children alternate key and value, and the loop takes two elements per step, so
                // an odd trailing key or a non-key in a key position throws. A repeated key keeps
                // its last value, and the HashMap keeps no order.
                for (Element key = firstElement(element); key != null; ) {
                    Element value = nextElement(key);
                    if (!key.getTagName().equals("key") || value == null) {
                        throw new IllegalArgumentException("A dict entry is not a key and a value");
                    }
                    dict.put(key.getTextContent(), parseValue(value));
                    key = nextElement(value);
                }
                return dict;
            case "array":
                List<Object> array = new ArrayList<>();
                for (Element item = firstElement(element); item != null; item = nextElement(item)) {
                    array.add(parseValue(item));
                }
                return array;
            case "string":
                return element.getTextContent();
            case "integer":
                // A number beyond int range throws NumberFormatException, which ends as a
                // ResourceException.
                return Integer.valueOf(text);
            case "real":
                return Double.valueOf(text);
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "date":
                // Only the UTC form with a literal trailing Z is accepted.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(text);
            case "data":
                // The element's Base64 text, trimmed of surrounding whitespace.
                return Base64.decode(text, Base64.DEFAULT);
            default:
                throw new IllegalArgumentException("Unknown plist element " + element.getTagName());
        }
    }
}
