package com.mivorio.dev693396.app725108;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Prefer ARGB_8888 over RGB_565 when decoding images
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
