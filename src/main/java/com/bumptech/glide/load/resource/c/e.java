package com.bumptech.glide.load.resource.c;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * Returns its input unchanged. It holds no state, so one instance is cast and shared for all
 * types.
 */
public final class e<Z> implements ResourceTranscoder<Z, Z> {
    private static final e<?> a = new e<>();

    public static <Z> ResourceTranscoder<Z, Z> b() {
        return (ResourceTranscoder<Z, Z>) a;
    }

    @Override
    public final Resource<Z> transcode(Resource<Z> resource) {
        return resource;
    }

    @Override
    public final String getId() {
        return "";
    }
}
