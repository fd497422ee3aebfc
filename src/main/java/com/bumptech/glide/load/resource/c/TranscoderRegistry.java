/*
 * Maps a pair of resource and target classes to a registered transcoder. A pair of equal classes
 * returns the shared identity transcoder without any lookup, and an unregistered pair throws
 * IllegalArgumentException.
 */
package com.bumptech.glide.load.resource.c;

import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.util.MultiClassKey;

import java.util.HashMap;
import java.util.Map;

public final class TranscoderRegistry {
    // Shared key reused for lookups, guarded by its own monitor
    private static final MultiClassKey GET_KEY = new MultiClassKey();
    private final Map<MultiClassKey, ResourceTranscoder<?, ?>> transcoders = new HashMap<>();

    public final <Z, R> ResourceTranscoder<Z, R> get(Class<Z> resourceClass, Class<R> transcodeClass) {
        if (resourceClass.equals(transcodeClass)) {
            return (ResourceTranscoder<Z, R>) UnitTranscoder.get();
        }
        ResourceTranscoder transcoder;
        // GET_KEY is static, so every registry shares it; the lock keeps setting the key and
        // reading the map together as one step.
        synchronized (GET_KEY) {
            GET_KEY.set(resourceClass, transcodeClass);
            transcoder = this.transcoders.get(GET_KEY);
        }
        if (transcoder != null) {
            return transcoder;
        }
        throw new IllegalArgumentException("No transcoder registered for " + resourceClass + " and " + transcodeClass);
    }

    public final <Z, R> void register(Class<Z> resourceClass, Class<R> transcodeClass, ResourceTranscoder<Z, R> transcoder) {
        // A fresh key is stored because GET_KEY is overwritten by every lookup; registering the
        // same pair again replaces its earlier transcoder.
        this.transcoders.put(new MultiClassKey(resourceClass, transcodeClass), transcoder);
    }
}
