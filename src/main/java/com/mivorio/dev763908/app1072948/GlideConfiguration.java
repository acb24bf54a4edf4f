/*
 * A Glide module that makes Glide prefer full 32-bit ARGB_8888 bitmaps when decoding images, and
 * that registers no extra components.
 */
package com.mivorio.dev763908.app1072948;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override public final void applyOptions (Context context, GlideBuilder glideBuilder) {
        glideBuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }
    @Override public final void registerComponents (Context context, Glide glide) {}
}
