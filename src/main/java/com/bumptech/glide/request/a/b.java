package com.bumptech.glide.request.a;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import com.bumptech.glide.request.animation.GlideAnimation;

public final class b<T extends Drawable> implements GlideAnimation {
    private final int b;
    private final GlideAnimation<T> a;

    public b(GlideAnimation<T> fallback, int duration) {
        this.a = fallback;
        this.b = duration;
    }

    @Override
    public final boolean animate(Object obj, GlideAnimation.ViewAdapter holder) {
        Drawable drawable = (Drawable) obj;
        Drawable previous = holder.getCurrentDrawable();
        // With a previous drawable, it cross-fades from that drawable over the duration in
        // milliseconds and reports that it set the holder.
        if (previous != null) {
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{previous, drawable});
            transitionDrawable.setCrossFadeEnabled(true);
            transitionDrawable.startTransition(this.b);
            holder.setDrawable(transitionDrawable);
            return true;
        }
        ((GlideAnimation) this.a).animate(drawable, holder);
        return false;
    }
}
