/*
 * Animates a newly loaded drawable into a view holder. When the holder already shows a drawable,
 * the two are cross-faded with a TransitionDrawable for the given number of milliseconds.
 * Otherwise the fallback animation given at construction handles the drawable.
 */
package com.bumptech.glide.request.a;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import com.bumptech.glide.request.animation.GlideAnimation;

public final class DrawableCrossFadeViewAnimation<T extends Drawable> implements GlideAnimation {
    /**
     * The length in milliseconds passed to startTransition on each cross-fade.
     */
    private final int duration;
    private final GlideAnimation<T> defaultAnimation;

    public DrawableCrossFadeViewAnimation(GlideAnimation<T> fallback, int duration) {
        this.defaultAnimation = fallback;
        this.duration = duration;
    }

    @Override
    public final boolean animate(Object obj, GlideAnimation.ViewAdapter holder) {
        Drawable drawable = (Drawable) obj;
        Drawable previous = holder.getCurrentDrawable();
        // With a previous drawable, it cross-fades from that drawable over the duration in
        // milliseconds and reports that it set the holder.
        if (previous != null) {
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{previous, drawable});
            // In cross-fade mode the old layer fades out while the new one fades in, instead of
            // the new layer being drawn over the opaque old one.
            transitionDrawable.setCrossFadeEnabled(true);
            transitionDrawable.startTransition(this.duration);
            holder.setDrawable(transitionDrawable);
            return true;
        }
        ((GlideAnimation) this.defaultAnimation).animate(drawable, holder);
        // Only the cross-fade path returns true; this one returns false even though the fallback
        // may have set the drawable.
        return false;
    }
}
