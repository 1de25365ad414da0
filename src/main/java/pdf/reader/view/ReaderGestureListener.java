/*
 * Turns touch gestures on the reader view into reader actions. A press shades a media box,
 * vertical flings and drags expand or collapse the thumbnail strip, a long press opens an article
 * with an animated feedback effect, and taps open audio, video, slideshow, HTML5 and link boxes.
 * Every handler first checks view.needsOverlay and falls back to the default
 * SimpleOnGestureListener behaviour when it is false; opening an embedded video, slideshow, HTML5
 * or dailymotion box sets it false. The fields pendingClose, pendingShow and touchStarted on
 * ReaderView tie onScroll and onFling together within one gesture. scrollHelper carries the
 * long-press feedback timing.
 */
package pdf.reader.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.evdarix.lib.pdfreader.stats.StatsListener;
import com.evdarix.lib.pdfreader.ui.brightcove.BrightCoveActivity;

import app.reader.pdf.core.DeviceUtils;
import app.page.box.PageBox;
import app.page.box.PageBoxes;
import app.material.data.Page;
import app.slideshow.Slideshow;
import app.toc.Article;
import app.toc.TableOfContents;
import app.webview.Html5View;
import app.path.PathEncoder;
import app.path.ResourceException;
import pdf.reader.util.DisplayUtils;
import app.pdf.reader.core.view.media.MediaControls;
import app.reader.scroll.FastScrollHandle;
import app.pdf.reader.core.view.pager.ReaderPager;
import app.pageview.overlay.PageLayer;
import app.pageview.container.RenderContainer;
import app.pdf.reader.core.ui.SlideshowCloseListener;
import app.pdf.reader.page.CloseButtonView;
import app.pdf.reader.page.PageAdapter;
import app.video.VideoLayout;
import app.pdf.view.page.DoublePageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Keeps no state of its own besides the view; each callback reads and writes fields of that
 * ReaderView.
 */
public class ReaderGestureListener extends GestureDetector.SimpleOnGestureListener {

    public final ReaderView view;
    
    public ReaderGestureListener(ReaderView view) {
        super();
        this.view = view;
    }
    
    @Override
    public boolean onDown(MotionEvent event) {
        // The same needsOverlay guard opens every handler, so once an embedded player or page is
        // shown, gestures get only the default behaviour.
        if (!view.needsOverlay) {
            return super.onDown(event);
        }
        // Shading happens only when lastPagerState is 0, the document has articles and the
        // thumbnail strip is hidden.
        if (view.pdfPager == null || view.lastPagerState != 0 || !view.hasArticles() || ReaderView.isThumbnailsVisible(view)) {
            return super.onDown(event);
        }
        final DoublePageView pageView = view.pdfPager.getCurrentZoomView();
        if (pageView == null) {
            return super.onDown(event);
        }
        // hitTest gives the touched page and a point that is compared against box bounds below; a
        // null hit, or a hit whose page is null, leaves the press unshaded.
        final DoublePageView.Hit hit = pageView.hitTest(event.getX(), event.getY());
        if (hit == null) {
            return super.onDown(event);
        }
        final Page page = hit.page;
        PageBox pageBox = null;
        if (page != null) {
            // Topmost pressable box under the touch point
            final PageBoxes boxes = page.loader;
            final float x = hit.point.x;
            final float y = hit.point.y;
            // Walks the list backward so that, where boxes overlap, the one listed last wins.
            // Either the box bounds or its icon bounds count as a hit, and only types in
            // nativeMediaTypes qualify.
            for (int i = boxes.boxes.size() - 1; i >= 0; i--) {
                final PageBox candidate = boxes.boxes.get(i);
                if ((candidate.getBounds().contains(x, y) || candidate.getIconBounds().contains(x, y))
                        && ReaderView.nativeMediaTypes.contains(candidate.type)) {
                    pageBox = candidate;
                    break;
                }
            }
        }
        if (pageBox == null) {
            return super.onDown(event);
        }
        // Only the first PageLayer among the renderers is updated; its tile for the box is found
        // by comparing the box's hashCode with each tile's boxHash.
        for (RenderContainer.Renderer renderer : pageView.getRenderers()) {
            if (renderer instanceof PageLayer) {
                // boxPressed is set as soon as a PageLayer exists, even if no box state
                // matches the hash.
                view.boxPressed = true;
                final int hashCode = pageBox.hashCode();
                for (PageLayer.PageTile state : ((PageLayer) renderer).pages) {
                    if (state.boxHash == hashCode) {
                        state.shaded = true;
                        break;
                    }
                }
                // Redraws so the shaded tile shows at once; the default onDown result is still
                // returned, so the down event is not consumed here.
                pageView.invalidate();
                break;
            }
        }
        return super.onDown(event);
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        if (!view.needsOverlay) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
        
        // Any fling hides a locked scroll helper first, even when the fling itself is then
        // ignored.
        if (view.scrollHelper.locked) {
            view.scrollHelper.hide();
        }
        // Acts only on a mostly vertical, one-finger fling at zoom 1.0 that starts below the
        // strip's height. Example: velocityX 300, velocityY -1200, one pointer, scale 1.0, start y
        // 400 under a 200 px strip calls collapse(true); a positive velocityY would call
        // expand(true).
        if (Math.abs(velocityY) > Math.abs(velocityX) && e2.getPointerCount() == 1 && view.getCurrentZoomViewScale() == 1.0f && e1.getY() > view.thumbnails.getLayoutParams().height) {
            // touchStarted is set by onScroll when it has already collapsed the strip in this
            // gesture, so the fling then does nothing more.
            if (!view.touchStarted)
            {
                // Switching a drag begun in onScroll over to pendingShow means any later onScroll
                // in this gesture skips its decision and no longer calls dragSheet.
                if (view.pendingClose) {
                    view.pendingShow = true;
                    view.pendingClose = false;
                }
                view.cancelSlideAnimation();
                
                if (velocityY > 0) {
                    view.expand(true);
                } else {
                    view.collapse(true);
                }
            }
        }
        // Returns false whether or not the fling was acted on.
        return false;
    }

    /**
     * Opens the article under a long press, or plays only the feedback effect when none is found.
     * An article is first matched from the topmost "article" box under the point, by comparing the
     * box's contentUrl with each article key, and otherwise taken from the page through
     * findArticleForPage.
     */
    @Override
    public void onLongPress(MotionEvent event) {
        super.onLongPress(event);
        if (!view.needsOverlay) {
            return;
        }
        // Same preconditions as onDown; a null pdfPager is handled by the hit test below.
        if (view.lastPagerState != 0 || !view.hasArticles() || ReaderView.isThumbnailsVisible(view)) {
            return;
        }
        final DoublePageView.Hit hit = view.pdfPager != null && view.pdfPager.getCurrentZoomView() != null ?
                view.pdfPager.getCurrentZoomView().hitTest(event.getX(), event.getY()) :
                null;
        if (hit == null) {
            return;
        }
        PageBox pageBox = null;
        if (hit.page != null) {
            // Topmost article box under the touch point
            final PageBoxes boxes = hit.page.loader;
            final float x = hit.point.x;
            final float y = hit.point.y;
            // Same backward scan as onDown, but only boxes of type "article" qualify.
            for (int i = boxes.boxes.size() - 1; i >= 0; i--) {
                final PageBox candidate = boxes.boxes.get(i);
                if ((candidate.getBounds().contains(x, y) || candidate.getIconBounds().contains(x, y))
                        && "article".equals(candidate.type)) {
                    pageBox = candidate;
                    break;
                }
            }
        }
        Article article = null;
        boolean fromBox = false;
        if (pageBox != null && view.reader != null && view.reader.getSummary() != null) {
            final TableOfContents summary = view.reader.getSummary();
            if ("article".equals(pageBox.type)) {
                for (Article candidate : summary.articles) {
                    if (candidate.key.equals(pageBox.contentUrl)) {
                        article = candidate;
                        break;
                    }
                }
            }
            // fromBox is true only when the article came from a box rather than from the page
            // fallback, and only then can warn below become true.
            fromBox = article != null;
        }
        // The page fallback runs only when no box gave an article and the summary lists at least
        // one article for the hit page.
        if (article == null && view.reader != null && view.reader.getSummary() != null
                && view.reader.getSummary().getArticlesForPage(hit.page).length > 0) {
            article = view.findArticleForPage(hit.page);
        }
        final FastScrollHandle effect = view.scrollHelper;
        final Context context = view.getContext();
        final Runnable invalidateTask = view.invalidateTask;
        if (article != null) {
            // warn needs both a box match and DisplayUtils reporting no connection; it is OR-ed
            // with articlesCollapsed to form openArticle's first argument.
            final boolean warn = fromBox && DisplayUtils.isDisconnected(view.getContext());
            final Article target = article;
            // Wrapping the open in a Runnable lets it either run at once or be handed to the
            // feedback animation to run later.
            final Runnable openTask = new Runnable() {
                @Override
                public void run() {
                    view.openArticle(view.articlesCollapsed || warn, target, true);
                }
            };
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && powerManager.isPowerSaveMode()) {
                // No animation in power save mode
                openTask.run();
                if (invalidateTask != null) {
                    invalidateTask.run();
                }
            } else {
                // The animation is given both the invalidate task and the open task; the
                // no-article branch passes true instead of false as the second flag and no open
                // task.
                effect.startAnimation(true, false, invalidateTask, openTask);
            }
        } else {
            // With no article, power save mode runs the invalidate task at once, but the animation
            // below is started in either case.
            if (invalidateTask != null) {
                final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null && powerManager.isPowerSaveMode()) {
                    invalidateTask.run();
                }
            }
            effect.startAnimation(true, true, invalidateTask, null);
        }
        // Start the press feedback at the touch point
        final float touchX = event.getX();
        final float touchY = event.getY();
        // All times are milliseconds from startTime t. hideDelay is t+200, lastUpdateTime is t+200
        // with keepVisible or t+700 without, and fadeTime adds 300, giving t+500 or t+1000.
        final long growStart = (effect.startTime = System.currentTimeMillis()) + 200L;
        effect.hideDelay = growStart;
        if (effect.keepVisible) {
            effect.lastUpdateTime = growStart;
        } else {
            effect.lastUpdateTime = growStart + 500L;
        }
        effect.fadeTime = effect.lastUpdateTime + 300L;
        // The effect's center uses the raw event coordinates in the view, not the page point from
        // hitTest.
        effect.centerX = touchX;
        effect.centerY = touchY;
        // The frame task is scheduled only after every timing and position field is set. This runs
        // even when the open task already ran in power save mode.
        effect.schedule(effect.frameTask);
    }
    
    /**
     * The first scroll of a gesture sets either pendingClose, meaning a vertical sheet drag, or
     * pendingShow; while either flag stays set that decision is not made again. Always returns
     * false.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!view.needsOverlay) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        // As in onFling, a locked scroll helper is hidden on any scroll.
        if (view.scrollHelper.locked) {
            view.scrollHelper.hide();
        }
        
        boolean captured = false;
        if (!view.pendingClose && !view.pendingShow) {
            // Same vertical, one-finger, unzoomed, below-the-strip test as onFling, applied to
            // scroll distances. Example: distanceX 2 and distanceY 15 start a drag; distanceX 15
            // and distanceY 2 set pendingShow instead.
            if (Math.abs(distanceX) < Math.abs(distanceY) && e2.getPointerCount() == 1 && view.getCurrentZoomViewScale() == 1.0f && e1.getY() > view.thumbnails.getLayoutParams().height) {
                view.pendingClose = true;
                // Pager touch is turned off so that the pager stops receiving touches while the
                // sheet is being dragged.
                ReaderView.enablePagerTouch(view, false);
                // captured is true only on the scroll that starts the drag, so dragSheet
                // can tell the first drag update from later ones.
                captured = true;
            } else {
                // Any other first scroll sets pendingShow, which rules out a drag later in this
                // gesture. If the strip is visible, not animating and the scroll began below it,
                // collapse(false) runs and touchStarted keeps onFling from acting again.
                view.pendingShow = true;
                if (ReaderView.isThumbnailsVisible(view) && !view.isAnimating() && e1.getY() > view.thumbnails.getLayoutParams().height)
                {
                    view.touchStarted = true;
                    view.collapse(false);
                }
            }
        } 
        
        if (view.pendingClose) {
            // dragSheet receives the gesture's start y and current y, not the per-event distance.
            ReaderView.dragSheet(view, captured, e1.getY(), e2.getY());
        }
        return false;
    }

    /**
     * Handles a tap in priority order: collapse a visible strip tapped below it, hide showing
     * audio controls, open the first tappable box under the point, show the controls for playing
     * audio, and otherwise schedule the renderers. Every path returns false.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        if (!view.needsOverlay) {
            return super.onSingleTapUp(event);
        }

        // Not done while a sheet drag is pending or the strip is animating.
        if (ReaderView.isThumbnailsVisible(view) && !view.pendingClose && !view.isAnimating() && event.getY() > view.thumbnails.getLayoutParams().height) {
            view.collapse(false);
            return false;
        }
        if (view.audioControls != null && view.audioControls.isShowing()) {
            view.audioControls.hide();
            return false;
        }
        // Boxes are looked at only when lastPagerState is 0 and the strip is hidden.
        if (view.lastPagerState == 0 && !ReaderView.isThumbnailsVisible(view)) {
            final DoublePageView.Hit hit = view.pdfPager != null && view.pdfPager.getCurrentZoomView() != null ?
                    view.pdfPager.getCurrentZoomView().hitTest(event.getX(), event.getY()) :
                    null;
            if (hit != null) {
                final List<PageBox> pageBoxes;
                if (hit.page != null) {
                    // All tappable boxes under the touch point
                    final PageBoxes boxes = hit.page.loader;
                    final float x = hit.point.x;
                    final float y = hit.point.y;
                    final ArrayList<PageBox> found = new ArrayList<>();
                    // Scans in list order, unlike the backward scans in onDown and onLongPress, so
                    // the earliest matching box in the list is tried first.
                    for (PageBox candidate : boxes.boxes) {
                        if (!candidate.getBounds().contains(x, y) && !candidate.getIconBounds().contains(x, y)
                                || !ReaderView.allMediaTypes.contains(candidate.type)) {
                            continue;
                        }
                        found.add(candidate);
                    }
                    pageBoxes = found;
                } else {
                    pageBoxes = Collections.emptyList();
                }
                final StatsListener statsListener = view.reader != null ? view.reader.getStatsListener() : null;
                // A box whose type has a case returns from the method, so at most one box acts per
                // tap; boxes with a null or unlisted type are skipped and the next one is tried.
                for (PageBox pageBox : pageBoxes) {
                    if (pageBox == null || pageBox.type == null) {
                        continue;
                    }
                    switch (pageBox.type) {
                        case "audio":
                            if (pageBox.contentUrl != null) {
                                if (view.audioControls == null) {
                                    view.audioControls = new MediaControls(view.getContext());
                                }
                                view.audioControls.setAnchorView(view.getRootView());
                                if (view.reader.getMaterial() != null) {
                                    final MediaControls controls = view.audioControls;
                                    // The first six characters of contentUrl are dropped and the
                                    // rest is joined to the manifest root path. Example: root "/a"
                                    // and a remainder of "s/b.mp3" give "/a/s/b.mp3". A null
                                    // Locale makes String.format apply no localization.
                                    final String mediaUrl = String.format((Locale) null, "%s/%s", view.reader.getMaterial().storage.manifest.root.getPath(), pageBox.contentUrl.substring(6));
                                    // Tapping the box whose file is already the source calls
                                    // show(5000); any other file resets the player and prepares
                                    // the new source asynchronously.
                                    if (mediaUrl.equals(controls.source)) {
                                        controls.show(5000);
                                    } else {
                                        // The source is recorded before preparing so that the
                                        // comparison above recognises a second tap on the same
                                        // box.
                                        controls.source = mediaUrl;
                                        controls.player.reset();
                                        try {
                                            controls.player.setDataSource(mediaUrl);
                                            controls.player.prepareAsync();
                                        } catch (IOException e) {
                                            // On a data source failure no source is recorded, so
                                            // a second tap on the same box tries again.
                                            controls.source = "";
                                            Log.e(MediaControls.TAG, String.format((Locale) null, "IOException on audio file: %s", mediaUrl));
                                        }
                                    }
                                }
                            }
                            // Returns even when contentUrl is null or no material is loaded, so
                            // later boxes under the point are not tried.
                            return false;
                        case "video":
                            if (pageBox.contentUrl != null) {
                                if (view.videoLayout == null) {
                                    view.videoLayout = new VideoLayout(view.getContext());
                                }
                                if (view.reader.getMaterial() != null) {
                                    // The video path is built the same way as the audio path.
                                    view.videoLayout.setVideoURI(Uri.parse(String.format((Locale) null, "%s/%s", view.reader.getMaterial().storage.manifest.root.getPath(), pageBox.contentUrl.substring(6))));
                                }
                                view.videoLayout.videoView.start();
                                view.pagerContainer.addView(view.videoLayout);
                                // From here on every handler in this class falls back to the
                                // default behaviour while the video layout is shown.
                                view.needsOverlay = false;
                                if (statsListener != null) {
                                    statsListener.onOpenVideoBoxWithContentUrl(view.reader, pageBox.contentUrl);
                                }
                            }
                            return false;
                        case "slideshow":
                            if (pageBox.contentUrl != null && view.reader.getMaterial() != null) {
                                if (view.overlay == null) {
                                    view.overlay = new CloseButtonView(view.getContext());
                                }
                                // A new close listener is set on each open, also when an existing
                                // overlay is reused.
                                view.overlay.setCloseButtonClickListener(new SlideshowCloseListener(view));
                                final CloseButtonView slideshowView = view.overlay;
                                final String path = view.reader.getMaterial().storage.manifest.root.getPath();
                                final String resource = pageBox.contentUrl.substring(6);
                                try {
                                    // If parsing throws, the field keeps what it held before; when
                                    // that is null no adapter is set, but the overlay is still
                                    // added below.
                                    slideshowView.slideshow = new Slideshow(PathEncoder.parsePlist(String.format((Locale) null, "%s/%s", path, resource)));
                                } catch (IOException | ResourceException e) {
                                    Log.e(CloseButtonView.TAG, e.getLocalizedMessage());
                                }
                                final Slideshow slideshow = slideshowView.slideshow;
                                if (slideshow != null) {
                                    // The adapter receives an unmodifiable view of the photos
                                    // together with the material root path.
                                    final List<?> slides = Collections.unmodifiableList(slideshow.photos);
                                    slideshowView.pager.setAdapter(new PageAdapter(slideshowView, slides, path));
                                }
                                view.pagerContainer.addView(view.overlay);
                                view.needsOverlay = false;
                                if (statsListener != null) {
                                    statsListener.onOpenSlideshowBoxWithResourceName(view.reader, pageBox.contentUrl);
                                }
                            }
                            return false;
                        case "html5":
                            final Context context = view.getContext();

                            // The archive is unpacked only while contentFile is unset, into a
                            // cache subdirectory named after the box's hashCode. Example: hashCode
                            // 12345 gives <cacheDir>/12345.
                            if (pageBox.contentFile == null && pageBox.html5Path != null) {
                                final String path = String.format((Locale) null, "%s/%s", context.getCacheDir().getAbsolutePath(), pageBox.hashCode());
                                final File archive = new File(pageBox.html5Path);
                                final File directory = new File(path);
                                final ArrayList<File> extracted = new ArrayList<>();
                                try {
                                    // A plain file already at that path is deleted so the
                                    // directory can be created.
                                    if (!directory.isDirectory()) {
                                        if (directory.isFile()) {
                                            directory.delete();
                                        }
                                        directory.mkdirs();
                                    }
                                    final byte[] buffer = new byte[1024];
                                    final ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
                                    // The trailing separator stops a sibling such as .../123456
                                    // from passing the prefix check meant for .../12345.
                                    final String rootPath = directory.getCanonicalPath() + File.separator;
                                    for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                                        final String name = entry.getName();
                                        final File file = new File(directory + File.separator + name);
                                        // Skip entries that would land outside the extraction directory
                                        if (!file.getCanonicalPath().startsWith(rootPath)) {
                                            zip.closeEntry();
                                            continue;
                                        }
                                        System.out.println("file unzip : " + file.getAbsoluteFile());
                                        // Parent directories are created first so that entries in
                                        // nested folders can be written.
                                        new File(file.getParent()).mkdirs();
                                        final FileOutputStream output = FileUtils.openOutputStream(file);
                                        // Copies the entry in chunks of up to 1024 bytes until
                                        // read reports no more data.
                                        while (true) {
                                            final int read = zip.read(buffer);
                                            if (read <= 0) {
                                                break;
                                            }
                                            output.write(buffer, 0, read);
                                        }
                                        output.close();
                                        extracted.add(file);
                                        zip.closeEntry();
                                    }
                                    zip.close();
                                    System.out.println("Done");
                                    // Set only once extraction is done, so a later tap on the
                                    // same box loads from this directory without extracting
                                    // again, and a failed one is tried again.
                                    pageBox.contentFile = new File(path);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // When extraction failed, contentFile is still null and the tap ends
                            // with no view added.
                            if (pageBox.contentFile != null) {
                                if (view.webView == null) {
                                    // The WebView is created once, with JavaScript enabled, and
                                    // reused for later HTML5 boxes.
                                    view.webView = new WebView(view.getContext());
                                    view.webView.getSettings().setJavaScriptEnabled(true);
                                }
                                view.webView.loadUrl("file://" + pageBox.contentFile.getAbsolutePath() + "/" + pageBox.html5Root);
                                view.pagerContainer.addView(view.webView);
                                view.needsOverlay = false;
                                if (statsListener != null && pageBox.html5Path != null) {
                                    // Only the archive's file name, not its full path, is
                                    // reported.
                                    statsListener.onOpenHtml5BoxWithResourceName(view.reader, new File(pageBox.html5Path).getName());
                                }
                            }
                            return false;
                        case "video-youtube":
                            if (view.reader.getActivity() != null && pageBox.contentUrl != null) {
                                // contentUrl is handed as is to the system as an ACTION_VIEW
                                // intent.
                                view.reader.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageBox.contentUrl)));
                            }
                            if (statsListener != null) {
                                statsListener.onOpenVideoBoxWithContentUrl(view.reader, pageBox.contentUrl);
                            }
                            return false;
                        case "video-brightcove":
                            if (view.reader.getActivity() != null) {
                                // The box's apiKey and its contentUrl, used as the video id, go to
                                // the activity as intent extras.
                                final Intent intent = new Intent(view.getContext(), BrightCoveActivity.class);

                                intent.putExtra("EXTRA_API_KEY", pageBox.apiKey);
                                intent.putExtra("EXTRA_VIDEO_ID", pageBox.contentUrl);
                                view.reader.getActivity().startActivity(intent);
                            }
                            if (statsListener != null) {
                                statsListener.onOpenVideoBoxWithContentUrl(view.reader, pageBox.contentUrl);
                            }
                            return false;
                        case "video-dailymotion":
                            if (view.html5View == null) {
                                view.html5View = new Html5View(view.getContext());
                            }
                            // contentUrl is loaded as given, without the material root prefix used
                            // by the other embedded types.
                            view.html5View.loadUrl(pageBox.contentUrl);
                            view.pagerContainer.addView(view.html5View);
                            view.needsOverlay = false;
                            if (statsListener != null) {
                                statsListener.onOpenVideoBoxWithContentUrl(view.reader, pageBox.contentUrl);
                            }
                            return false;
                        case "link":
                            if (pageBox.contentUrl != null && pageBox.contentUrl.startsWith("evdarix://reader/leafmode/")) {
                                final ReaderPager pager = view.pdfPager;
                                // The page number after the prefix is 1-based. Example: leafmode/7
                                // gives index 6, and in dual-page mode (6+1)/2 = 3. Page 1 gives
                                // (0+1)/2 = 0, so page 1 is alone on spread 0 while pages 2 and 3
                                // share spread 1.
                                int pageIndex = Integer.valueOf(pageBox.contentUrl.substring("evdarix://reader/leafmode/".length())) - 1;
                                if (pager.dualPage) {
                                    // Two pages are shown per spread
                                    pageIndex++;
                                    pageIndex /= 2;
                                }
                                pager.setCurrentItem(pageIndex, true);
                            } else if (view.reader.getActivity() != null && pageBox.contentUrl != null) {
                                // The mailto check ignores case; DeviceUtils builds the intent,
                                // and an encoding error is only printed.
                                if (pageBox.contentUrl.toLowerCase().startsWith("mailto:")) {
                                    try {
                                        final Intent intent = DeviceUtils.createMailtoIntent(pageBox.contentUrl);
                                        view.reader.getActivity().startActivity(intent);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    final Intent intent = new Intent(Intent.ACTION_VIEW);

                                    intent.setData(Uri.parse(pageBox.contentUrl));
                                    view.reader.getActivity().startActivity(intent);
                                }
                            }
                            // Reported for every link box, including jumps within the document.
                            if (statsListener != null) {
                                statsListener.onOpenLinkBoxWithContentUrl(view.reader, pageBox.contentUrl);
                            }
                            return false;
                        default:
                            continue;
                    }
                }
            }
        }
        // Reached only when no box acted: if audio is playing with its controls hidden, the tap
        // brings them back.
        if (view.audioControls != null && view.audioControls.isPlaying() && !view.audioControls.isShowing()) {
            view.audioControls.show();
            return false;
        }

        // Fallback for a tap that did nothing else.
        ReaderView.scheduleRenderers(view);
        return false;
    }
}
