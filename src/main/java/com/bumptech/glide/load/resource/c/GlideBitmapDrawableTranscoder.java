/*
 * Adapts a Bitmap resource into a GlideBitmapDrawable resource. transcode reads the bitmap and
 * builds a drawable from it with the stored Resources. It then wraps that drawable, together with
 * the stored BitmapPool, in a new GlideBitmapDrawableResource. Both constructor arguments are kept
 * and reused for every call.
 */
package com.bumptech.glide.load.resource.c;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawableResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public final class GlideBitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, GlideBitmapDrawable> {
    /**
     * This class never uses the pool itself; it is only handed to each GlideBitmapDrawableResource
     * created in transcode.
     */
    private final BitmapPool bitmapPool;
    private final Resources resources;

    public GlideBitmapDrawableTranscoder(Resources resources, BitmapPool pool) {
        this.resources = resources;
        this.bitmapPool = pool;
    }

    @Override
    public final Resource<GlideBitmapDrawable> transcode(Resource<Bitmap> resource) {
        // The incoming resource is not returned; a new GlideBitmapDrawableResource holding the drawable and the
        // pool takes its place.
        GlideBitmapDrawable glideBitmapDrawable = new GlideBitmapDrawable(this.resources, resource.get());
        return new GlideBitmapDrawableResource(glideBitmapDrawable, this.bitmapPool);
    }

    @Override
    public final String getId() {
        return "GlideBitmapDrawableTranscoder.com.bumptech.glide.load.resource.transcode";
    }
}
