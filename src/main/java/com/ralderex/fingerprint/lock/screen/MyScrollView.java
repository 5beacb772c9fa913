/*
 * A horizontal scroll view whose setScrollXY moves it to a given x offset while keeping its
 * current y.
 */
package com.ralderex.fingerprint.lock.screen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The strip of background thumbnails on the settings screen.
 */
public class MyScrollView extends HorizontalScrollView {

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollXY(int x) {
        scrollTo(x, getScrollY());
    }
}
