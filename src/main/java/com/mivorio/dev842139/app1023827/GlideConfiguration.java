/*
 * Glide module whose applyOptions makes Glide prefer ARGB_8888, four bytes per pixel with alpha,
 * when decoding bitmaps. registerComponents adds no components.
 */
package com.mivorio.dev842139.app1023827;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
