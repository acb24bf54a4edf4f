package com.mivorio.dev763908.app1072948;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override public final void a (GlideBuilder glideBuilder) {
        // Asks for full 32-bit ARGB decoding rather than a lower-depth format.
        glideBuilder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
