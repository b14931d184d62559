package com.mivorio.dev842139.app1023827;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Bitmaps use ARGB_8888, with alpha and full colour at four bytes per pixel.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
