package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import com.bumptech.glide.GlideBuilder;

/**
 * GlideConfiguration - enforces default bitmap config on Glide
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Every Glide decode prefers ARGB_8888, at four bytes per pixel.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
