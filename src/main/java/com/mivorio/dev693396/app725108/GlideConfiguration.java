/*
 * Configures Glide through a GlideModule that prefers ARGB_8888 decoding and registers no extra
 * components.
 */
package com.mivorio.dev693396.app725108;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Prefer ARGB_8888 over RGB_565 when decoding images
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Empty body, so Glide keeps its default model loaders and decoders.
	 */
	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
