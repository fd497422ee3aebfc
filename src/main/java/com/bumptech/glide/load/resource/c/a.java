package com.bumptech.glide.load.resource.c;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.i;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

/**
 * Turns a wrapper resource into a GlideDrawable resource; only the bitmap side goes through the
 * injected transcoder.
 */
public final class a implements c<com.bumptech.glide.load.resource.b.a, GlideDrawable> {
    private final c<Bitmap, GlideBitmapDrawable> a;

    public a(c<Bitmap, GlideBitmapDrawable> bitmapTranscoder) {
        this.a = bitmapTranscoder;
    }

    @Override
    public final i<GlideDrawable> a(i<com.bumptech.glide.load.resource.b.a> resource) {
        com.bumptech.glide.load.resource.b.a wrapper = resource.a();
        // The casts through raw i are unchecked under erasure, so nothing verifies the element
        // type at this point.
        i<Bitmap> bitmapResource = wrapper.b;
        // Bitmaps are transcoded to drawables, otherwise the wrapped GIF resource is passed through
        return bitmapResource != null ? (i<GlideDrawable>) (i) this.a.a(bitmapResource) : (i<GlideDrawable>) (i) wrapper.a;
    }

    @Override
    public final String a() {
        return "GifBitmapWrapperDrawableTranscoder.com.bumptech.glide.load.resource.transcode";
    }
}
