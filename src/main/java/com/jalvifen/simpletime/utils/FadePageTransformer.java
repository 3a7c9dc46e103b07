/*
 * Sets each ViewPager page's alpha from its offset: opaque at position 0, fading linearly to
 * transparent at -1 and 1, and transparent beyond.
 */
package com.jalvifen.simpletime.utils;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Cross-fade transition: alpha 1 on the center page, fading to 0 at the neighbours. */
public class FadePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        // Written as !(position <= 1f), this branch also catches NaN, since every comparison with
        // NaN is false.
        if (position < -1f || !(position <= 1f)) {
            page.setAlpha(0f);
        } else if (position <= 0f) {
            float factor = Math.max(0.9f, 1f - Math.abs(position));
            // For example, position -0.25 gives alpha 0.75.
            page.setAlpha(1f + position);
        } else {
            float factor = 1f - Math.abs(position);
            if (factor < 0.9f)
                factor = 0.9f;
            page.setAlpha(1 - position);
        }
    }
}
