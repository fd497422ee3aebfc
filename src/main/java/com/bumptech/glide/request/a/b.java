package com.bumptech.glide.request.a;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public final class b<T extends Drawable> implements c {
    private final int b;
    private final c<T> a;

    public b(c<T> fallback, int duration) {
        this.a = fallback;
        this.b = duration;
    }

    @Override
    public final boolean a(Object obj, c.a holder) {
        Drawable drawable = (Drawable) obj;
        Drawable previous = holder.b();
        // With a previous drawable, it cross-fades from that drawable over the duration in
        // milliseconds and reports that it set the holder.
        if (previous != null) {
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{previous, drawable});
            transitionDrawable.setCrossFadeEnabled(true);
            transitionDrawable.startTransition(this.b);
            holder.a(transitionDrawable);
            return true;
        }
        ((c) this.a).a(drawable, holder);
        return false;
    }
}
