/*
 * Identity transcoder for requests whose resource and target classes match: transcode hands back
 * the same Resource object untouched.
 */
package com.bumptech.glide.load.resource.c;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public final class UnitTranscoder<Z> implements ResourceTranscoder<Z, Z> {
    /**
     * One instance serves every Z, since the type parameter is erased at runtime.
     */
    private static final UnitTranscoder<?> UNIT_TRANSCODER = new UnitTranscoder<>();

    public static <Z> ResourceTranscoder<Z, Z> get() {
        return (ResourceTranscoder<Z, Z>) UNIT_TRANSCODER;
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
