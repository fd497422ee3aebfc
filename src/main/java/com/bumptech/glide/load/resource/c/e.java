package com.bumptech.glide.load.resource.c;

import com.bumptech.glide.load.engine.i;

/**
 * Returns its input unchanged. It holds no state, so one instance is cast and shared for all
 * types.
 */
public final class e<Z> implements c<Z, Z> {
    private static final e<?> a = new e<>();

    public static <Z> c<Z, Z> b() {
        return (c<Z, Z>) a;
    }

    @Override
    public final i<Z> a(i<Z> resource) {
        return resource;
    }

    @Override
    public final String a() {
        return "";
    }
}
