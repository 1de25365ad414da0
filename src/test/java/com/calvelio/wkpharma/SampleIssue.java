package com.calvelio.wkpharma;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Makes a downloaded issue for tests and tries: four pages of three sizes, each with a low-def
 * PNG, a thumbnail and a page of one hi-def PDF (page 2's marked encrypted); boxes of every type;
 * a summary of four articles in two rubrics; a slideshow; an HTML5 zip. Box media URLs and
 * slideshow photos are resolved against the content folder.
 * {@code main(dir)} writes dir/issue1.complete.
 */
public final class SampleIssue {
    public static final int[][] SIZES = {{600, 800}, {600, 800}, {600, 900}, {800, 600}};
    private static final Color[] COLORS = {new Color(0xc62828), new Color(0x2e7d32), new Color(0x1565c0), new Color(0xef6c00)};

    private SampleIssue() {}

    public static void main(String[] args) throws IOException {
        File content = new File(args[0], "issue1-content");
        write(content);
        archive(content, new File(args[0], "issue1.complete"));
        FileUtils.deleteDirectory(content);
    }

    /** Writes the unpacked issue into folder; its product is folder/product. */
    public static void write(File folder) throws IOException {
        File product = new File(folder, "product");
        text(new File(folder, "manifest.xml"), "<manifest><product href=\"product\" readername=\"pdfreader\" readerversion=\"1\" type=\"magazine\" encrypted=\"0\"/></manifest>");
        StringBuilder material = new StringBuilder("<document><title>Pharma Weekly</title><subtitle>No 1</subtitle>"
                + "<issuedate>2026-12-01</issuedate><navigation direction=\"forward\"/><data>");
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < SIZES.length; i++) {
                int n = i + 1;
                int width = SIZES[i][0];
                int height = SIZES[i][1];
                image(new File(product, "ld/p" + n + ".png"), width / 2, height / 2, COLORS[i], "Page " + n);
                image(new File(product, "th/p" + n + ".png"), width / 8, height / 8, COLORS[i], String.valueOf(n));
                PDPage page = new PDPage(new PDRectangle(width, height));
                pdf.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(pdf, page)) {
                    stream.setNonStrokingColor(COLORS[i]);
                    stream.addRect(0, 0, width, height);
                    stream.fill();
                    stream.beginText();
                    stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 24);
                    stream.setNonStrokingColor(Color.WHITE);
                    stream.newLineAtOffset(40, height / 3f);
                    stream.showText("Hi-def page " + n);
                    stream.endText();
                }
                material.append("<page id=\"p").append(n).append("\" label=\"").append(n).append("\" title=\"Page ").append(n)
                        .append("\" width=\"").append(width).append("\" height=\"").append(height).append("\" boxes=\"boxes/p").append(n).append(".plist\">")
                        .append("<ldpage format=\"png\" src=\"ld/p").append(n).append(".png\"/>")
                        .append("<thumbnail format=\"png\" src=\"th/p").append(n).append(".png\"/>")
                        .append("<hdpage format=\"pdf\" src=\"hd/pages.pdf#").append(n).append("\" encrypted=\"").append(n == 2 ? 1 : 0).append("\"/>")
                        .append("</page>");
            }
            new File(product, "hd").mkdirs();
            pdf.save(new File(product, "hd/pages.pdf"));
        }
        text(new File(product, "material.xml"), material.append("</data></document>").toString());

        boxes(new File(product, "boxes/p1.plist"), 600, 800,
                box("link", "evdarix://reader/leafmode/3", 60, 180, 200, 100),
                box("link", "mailto:desk@example.org?subject=Issue%201&body=Hello%20desk", 340, 180, 200, 100),
                box("link", "https://example.org/pharma", 60, 360, 200, 100),
                box("article", "a1", 60, 580, 480, 160));
        boxes(new File(product, "boxes/p2.plist"), 600, 800,
                box("audio", "local:product/resources/sound.mp3", 60, 180, 200, 100),
                box("video", "local:product/resources/clip.mp4", 340, 180, 200, 100),
                box("slideshow", "local:product/resources/show.plist", 60, 360, 200, 100));
        boxes(new File(product, "boxes/p3.plist"), 600, 900,
                box("html5", "anim", 60, 180, 200, 100, "<key>MLBoxHtml5Zip</key><string>resources/anim.zip</string><key>MLHtml5Root</key><string>index.html</string>"),
                box("video-youtube", "https://www.youtube.com/watch?v=abc", 340, 180, 200, 100),
                box("video-brightcove", "6001", 60, 360, 200, 100, "<key>MLBoxAPIKey</key><string>key-1</string>"),
                box("video-dailymotion", "https://www.dailymotion.com/embed/video/x1", 340, 360, 200, 100));
        boxes(new File(product, "boxes/p4.plist"), 800, 600);

        File resources = new File(product, "resources");
        FileUtils.writeByteArrayToFile(new File(resources, "sound.mp3"), new byte[]{1, 2, 3});
        FileUtils.writeByteArrayToFile(new File(resources, "clip.mp4"), new byte[]{1, 2, 3});
        // Slideshow photos lie in the content root's resources folder.
        image(new File(folder, "resources/photo1.png"), 160, 120, COLORS[0], "Photo 1");
        image(new File(folder, "resources/photo2.png"), 160, 120, COLORS[1], "Photo 2");
        plist(new File(resources, "show.plist"), "<key>MLSlideshowTitle</key><string>Our lab</string><key>photos</key><array>"
                + photo("photo1.png", "The bench") + photo("photo2.png", "The team") + "</array>");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(resources, "anim.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html><body>Animation</body></html>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("img/dot.txt"));
            zip.write("dot".getBytes(StandardCharsets.UTF_8));
        }

        String[][] articles = {{"a1", "News", "Cover story", "1"}, {"a2", "News", "Markets", "2</integer><integer>3"},
                {"a3", "Health", "Vaccines", "3"}, {"a4", "Health", "Sleep", "4"}};
        StringBuilder items = new StringBuilder();
        StringBuilder entries = new StringBuilder();
        for (String[] article : articles) {
            items.append("<dict><key>collection</key><string>articles</string><key>name</key><string>").append(article[0]).append("</string></dict>");
            entries.append("<key>").append(article[0]).append("</key><dict><key>href</key><string>").append(article[0])
                    .append(".html</string><key>rubric</key><string>").append(article[1]).append("</string><key>title</key><string>")
                    .append(article[2]).append("</string><key>pages</key><array><integer>").append(article[3]).append("</integer></array></dict>");
            text(new File(product, "summary/" + article[0] + ".html"), "<html><head><title>" + article[2] + "</title></head><body><h1>"
                    + article[2] + "</h1><p>Text of " + article[2] + ".</p></body></html>");
        }
        plist(new File(product, "summary/summary.plist"), "<key>sections</key><dict><key>toc</key><dict><key>items</key><array>" + items
                + "</array></dict></dict><key>articles</key><dict>" + entries + "</dict>");
    }

    /** Tars and gzips the content of folder into archive. */
    public static void archive(File folder, File archive) throws IOException {
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(archive)))) {
            add(tar, folder, "");
        }
    }

    private static void add(TarArchiveOutputStream tar, File file, String name) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            if (!name.isEmpty()) {
                tar.putArchiveEntry(new TarArchiveEntry(file, name + "/"));
                tar.closeArchiveEntry();
            }
            for (File child : children) {
                add(tar, child, name.isEmpty() ? child.getName() : name + "/" + child.getName());
            }
        } else {
            tar.putArchiveEntry(new TarArchiveEntry(file, name));
            FileUtils.copyFile(file, tar);
            tar.closeArchiveEntry();
        }
    }

    /** One box entry; a null url leaves out its content URL. */
    public static String box(String type, String url, int left, int top, int width, int height, String... extra) {
        return "<dict><key>MLBoxType</key><string>" + type + "</string>"
                + (url == null ? "" : "<key>MLBoxContentURL</key><string>" + url.replace("&", "&amp;") + "</string>")
                + "<key>MLBoxRect</key><dict><key>MLBoxLeft</key><real>" + left + "</real><key>MLBoxTop</key><real>" + top
                + "</real><key>MLBoxWidth</key><real>" + width + "</real><key>MLBoxHeight</key><real>" + height + "</real></dict>"
                + "<key>MLIconWidth</key><real>60</real><key>MLIconHeight</key><real>60</real>"
                + "<key>MLIconOffset</key><dict><key>MLIconOffsetLeft</key><real>0</real><key>MLIconOffsetTop</key><real>0</real></dict>"
                + String.join("", extra) + "</dict>";
    }

    public static void boxes(File file, int width, int height, String... boxes) throws IOException {
        plist(file, "<key>MLPageWidth</key><real>" + width + "</real><key>MLPageHeight</key><real>" + height
                + "</real><key>MLPageBoxes</key><array>" + String.join("", boxes) + "</array>");
    }

    private static String photo(String url, String caption) {
        return "<dict><key>MLPictureURL</key><string>" + url + "</string><key>MLPictureCaption</key><string>" + caption
                + "</string><key>MLPictureWidth</key><integer>160</integer><key>MLPictureHeight</key><integer>120</integer></dict>";
    }

    private static void plist(File file, String dict) throws IOException {
        text(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
                + "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\"><dict>" + dict + "</dict></plist>");
    }

    private static void text(File file, String text) throws IOException {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    private static void image(File file, int width, int height, Color color, String label) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.WHITE);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, width / 8)));
        graphics.drawString(label, width / 10, height / 2);
        graphics.dispose();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            ImageIO.write(image, "png", out);
        }
    }
}
