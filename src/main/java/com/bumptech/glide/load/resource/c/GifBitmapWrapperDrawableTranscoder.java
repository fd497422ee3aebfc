package com.bumptech.glide.load.resource.c;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * Turns a wrapper resource into a GlideDrawable resource; only the bitmap side goes through the
 * injected transcoder.
 */
public final class GifBitmapWrapperDrawableTranscoder implements ResourceTranscoder<GifBitmapWrapper, GlideDrawable> {
    private final ResourceTranscoder<Bitmap, GlideBitmapDrawable> bitmapTranscoder;

    public GifBitmapWrapperDrawableTranscoder(ResourceTranscoder<Bitmap, GlideBitmapDrawable> bitmapTranscoder) {
        this.bitmapTranscoder = bitmapTranscoder;
    }

    @Override
    public final Resource<GlideDrawable> transcode(Resource<GifBitmapWrapper> resource) {
        GifBitmapWrapper wrapper = resource.get();
        // The casts through raw Resource are unchecked under erasure, so nothing verifies the element
        // type at this point.
        Resource<Bitmap> bitmapResource = wrapper.getBitmapResource();
        // Bitmaps are transcoded to drawables, otherwise the wrapped GIF resource is passed through
        return bitmapResource != null ? (Resource<GlideDrawable>) (Resource) this.bitmapTranscoder.transcode(bitmapResource) : (Resource<GlideDrawable>) (Resource) wrapper.getGifResource();
    }

    @Override
    public final String getId() {
        return "GifBitmapWrapperDrawableTranscoder.com.bumptech.glide.load.resource.transcode";
    }
}
