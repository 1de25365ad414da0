package com.evdarix.lib.pdfreader.stats;

import com.evdarix.lib.pdfreader.PdfReader;

import java.util.Map;

/**
 * Told of what the reader shows, for audience statistics. Page numbers are one-based; article
 * events carry the article's "mid", "title", "rubric" and "pageNumbers".
 */
public interface StatsListener {
    void onOpenArticle(PdfReader reader, Map<String, Object> params);

    void onSwipeArticle(PdfReader reader, Map<String, Object> params);

    void onMoveToPageNumber(PdfReader reader, int pageNumber);

    void onOpenVideoBoxWithContentUrl(PdfReader reader, String contentUrl);

    void onOpenSlideshowBoxWithResourceName(PdfReader reader, String resourceName);

    void onOpenHtml5BoxWithResourceName(PdfReader reader, String resourceName);

    void onOpenLinkBoxWithContentUrl(PdfReader reader, String contentUrl);
}
