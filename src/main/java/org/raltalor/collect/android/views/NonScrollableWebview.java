/*
 * A WebView that shows HTML without any scrolling: the scroll and overscroll overrides do nothing,
 * and the scrollbars, focus and background are turned off in init. An optional callback runs once,
 * when the page is first seen to have size. Three paths can fire it: a poll started by renderHTML,
 * invalidate, and onSizeChanged. They share the rendered flag, so whichever path comes first wins.
 */
package org.raltalor.collect.android.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class NonScrollableWebview extends WebView {
    /**
     * Never reset, so the callback runs at most once per view, even if renderHTML is called again.
     */
    private boolean rendered = false;
    private Runnable onRenderedCallback;

    public NonScrollableWebview(Context ctx) {
        super(ctx);
        init();
    }

    public NonScrollableWebview(Context ctx, Runnable onRenderedCallback) {
        super(ctx);
        init();
        this.onRenderedCallback = onRenderedCallback;
    }


    public NonScrollableWebview(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init();
    }

    public NonScrollableWebview(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        init();
    }

    public void renderHTML(String html) {
        renderHTML(html, null);
    }

    public void renderHTML(String html, String baseURL) {
        loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null);
        // Polling starts only if a callback was set before this call; a callback set later is
        // still seen by invalidate and onSizeChanged.
        if(onRenderedCallback != null) {
            // A no-argument Handler binds to the calling thread's Looper, so renderHTML must run
            // on a Looper thread such as the UI thread.
            final Handler mHandler = new Handler();
            // Poll until the content has a height, then notify once.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (rendered) {
                        mHandler.removeCallbacks(this);
                    } else if (getContentHeight() > 0) {
                        onRenderedCallback.run();
                        rendered = true;
                        mHandler.removeCallbacks(this);
                    } else {
                        mHandler.postDelayed(this, 10);
                    }

                }
            }, 100);
        }
    }

    @Override
    public void scrollTo(int horiz, int vert) {
        // We do not allow our content to scroll.
    }

    @Override
    public void computeScroll() {
        // We do not allow our content to scroll.
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (getContentHeight() > 0 && onRenderedCallback != null && !rendered) {
            onRenderedCallback.run();
            rendered = true;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Here h is the view's new height, not the content height that invalidate checks.
        if (h > 0 && onRenderedCallback != null && !rendered) {
            onRenderedCallback.run();
            rendered = true;
        }
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                boolean isTouchEvent) {
        // We do not allow our content to scroll.
        return false;
    }

    /**
     * Shared by all constructors.
     */
    private void init() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setFocusable(false);
        setBackgroundColor(Color.TRANSPARENT);
        WebSettings s = getSettings();
        s.setDefaultTextEncodingName("UTF-8");
    }

    public void onRenderedCallback(Runnable onRenderedCallback) {
        this.onRenderedCallback = onRenderedCallback;
    }
}
