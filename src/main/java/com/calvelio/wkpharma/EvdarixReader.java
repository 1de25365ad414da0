/*
 * Exposes to React Native a method that unpacks downloaded content into the app's external files
 * folder and opens it in the PdfReader activity, plus a method that shows a short toast.
 * openReader gets the content path from getContentPath, which calls unpackArchive when the
 * ".complete" path is not a directory. The module registers itself as the reader's page listener,
 * so every swiped page index is stored in currentPageIndex. That index becomes the starting page
 * the next time openReader builds a reader. Loading errors are logged and shown as a toast.
 */
package com.calvelio.wkpharma;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.ui.PageListener;

import app.content.ContentExtractor;
import app.content.ContentKeys;

import java.io.File;

public class EvdarixReader extends ReactContextBaseJavaModule implements PageListener {
    private static final String TAG = EvdarixReader.class.getSimpleName();

    private final String pdfName = "sample";
    /**
     * Last page index reported by the reader, starting at 0; it outlives each reader, so a
     * reopened reader starts where the previous one was last swiped to.
     */
    private int currentPageIndex = 0;

    public EvdarixReader(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void onPdfReaderSwipePage(int i) {
        currentPageIndex = i;
    }

    @ReactMethod
    public void openReader(String directory, String filename) {
        Activity currentActivity = getCurrentActivity();
        // Starting the reader needs a foreground activity; without one the call only logs and
        // returns.
        if (currentActivity == null) {
            Log.e(TAG, "Activit\u00e9 non trouv\u00e9e");
            return;
        }
        // getContentPath is evaluated before the reader is created, so any unpacking starts inside
        // this call.
        PdfReader pdfReader = new PdfReader(getReactApplicationContext(),
                getContentPath(directory,filename),
                null,
                currentPageIndex,
                new PdfReader.Configuration() {
                    // Sharing is switched on, but shareArticleContent below only logs the article
                    // title.
                    @Override
                    public boolean isArticlesSharingEnabled() {
                        return true;
                    }

                    @Override
                    public void shareArticleContent(PdfReader.Article article, Activity activity) {
                        Log.i(TAG, "Share article: " + article.title);
                    }
                });
        // Routes page swipes to onPdfReaderSwipePage, which keeps currentPageIndex current.
        pdfReader.setPageListener(this);
        pdfReader.setReaderListener(new PdfReader.Listener() {
            @Override
            public void onFinishReading(PdfReader reader) {
                Log.i(TAG, "Reader event: finish reading");
            }

            @Override
            public void onPdfLoadingError(Exception e) {
                Log.e(TAG, "Reader event: can't load PDF", e);
                Toast.makeText(getReactApplicationContext(),"PDF file is corrupted, please try again to download and open.",Toast.LENGTH_SHORT).show();
            }
        });
        pdfReader.startReaderActivity(currentActivity);
    }

    // Unpacks the downloaded archive unless it is already a directory, and returns the extraction folder.
    private String getContentPath(String directory, String filename) {
        // With directory "/d" and filename "a", the checked path is "/d/a.complete" and the
        // default target is "<external files dir>/a".
        File downloaded = new File(directory + "/" + filename + ".complete");
        File extractTo = new File(getReactApplicationContext().getExternalFilesDir(null), filename);

        if (!downloaded.isDirectory()) {
            extractTo = unpackArchive(directory, filename);
        }

        if (downloaded.isDirectory()) {
            Log.i(TAG, "Content available at " + downloaded.getAbsolutePath());
        }

        // The returned path is always the extraction folder, even when the downloaded item is
        // already a directory.
        Log.e(TAG, extractTo.getAbsolutePath());

        return extractTo.getAbsolutePath();
    }

    private File unpackArchive(String directory, String filename) {
        ReactApplicationContext reactApplicationContext = getReactApplicationContext();
        ContentKeys contentKeys = new ContentKeys(reactApplicationContext, "0000000000000000000000000000000000", "00000000000000000000000000000000");

        // Same folder as getContentPath's default, so both branches return the same path.
        File extractedTo = new File(getReactApplicationContext().getExternalFilesDir(null), filename);

        try {
            File downloaded = new File(directory, filename + ".complete");
            ContentExtractor contentExtractor = new ContentExtractor(contentKeys, downloaded);
            Log.i(TAG, "File has been downloaded to: " + directory + "/" + filename + ".complete");
            Log.i(TAG, "Unpack to: " + extractedTo);
            contentExtractor.open(extractedTo);
        } catch (Throwable th) {
            // Any failure from building the extractor or opening it is printed and swallowed; the
            // folder is returned either way.
            th.printStackTrace();
        }
        return extractedTo;
    }

    @ReactMethod
    public void showPage(String iap_action) {
        // Only displays the passed string; the reader's page is not changed.
        Toast.makeText(getReactApplicationContext(), iap_action, Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under the simple class name.
        return TAG;
    }
}
