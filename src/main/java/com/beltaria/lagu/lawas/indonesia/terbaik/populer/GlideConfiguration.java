/*
 * A Glide module that sets bitmap decoding to prefer ARGB_8888 and registers no extra components.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * GlideConfiguration - enforces default bitmap config on Glide
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 keeps an alpha channel and full colour depth at four bytes per pixel, so
        // decoded bitmaps use more memory.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's own loaders stay as they are.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
