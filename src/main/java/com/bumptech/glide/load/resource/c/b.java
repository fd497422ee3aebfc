package com.bumptech.glide.load.resource.c;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.i;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.bitmap.j;

/**
 * Wraps a Bitmap resource in a GlideBitmapDrawable resource built from the given Resources and
 * pool.
 */
public final class b implements c<Bitmap, GlideBitmapDrawable> {
    private final com.bumptech.glide.load.engine.a.c b;
    private final Resources a;

    public b(Resources resources, com.bumptech.glide.load.engine.a.c pool) {
        this.a = resources;
        this.b = pool;
    }

    @Override
    public final i<GlideBitmapDrawable> a(i<Bitmap> resource) {
        // The incoming resource is not returned; a new j resource holding the drawable and the
        // pool takes its place.
        GlideBitmapDrawable glideBitmapDrawable = new GlideBitmapDrawable(this.a, resource.a());
        return new j(glideBitmapDrawable, this.b);
    }

    @Override
    public final String a() {
        return "GlideBitmapDrawableTranscoder.com.bumptech.glide.load.resource.transcode";
    }
}
