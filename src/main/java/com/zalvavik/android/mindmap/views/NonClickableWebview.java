/*
 * This WebView's onTouchEvent always returns false without calling WebView's own handling. Every
 * touch goes unconsumed and passes up to the parent row, so the page itself never reacts to touch.
 */
package com.zalvavik.android.mindmap.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Shows a row's rich text or note. It takes no touches, so a tap or long press reaches the list
 * row.
 */
public class NonClickableWebview extends WebView {

    public NonClickableWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
