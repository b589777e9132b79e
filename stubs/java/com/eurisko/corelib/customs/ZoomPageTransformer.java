/*
 * Stand-in for com.eurisko.corelib (the maker's private library, which cannot be had),
 * written from this app's callers.
 */
package com.eurisko.corelib.customs;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Shrinks and fades the pages beside the current one of a ViewPager.
 */
public class ZoomPageTransformer implements ViewPager.PageTransformer {

    private final boolean overlapping;

    /**
     * @param overlapping true for a pager whose pages overlap (a negative page margin): the side
     *                    pages shrink more and the current one is raised above them
     */
    public ZoomPageTransformer(boolean overlapping) {
        this.overlapping = overlapping;
    }

    @Override
    public void transformPage(View page, float position) {
        float distance = Math.min(1f, Math.abs(position));
        float minScale = overlapping ? 0.75f : 0.85f;
        float scale = 1f - (1f - minScale) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - 0.5f * distance);
        if (overlapping)
            page.setTranslationZ(1f - distance);
    }
}
