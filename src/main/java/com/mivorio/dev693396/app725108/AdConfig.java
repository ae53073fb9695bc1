package com.mivorio.dev693396.app725108;

@SuppressWarnings({"SpellCheckingInspection", "SpellCheckingInspection", "unused"})
public final class AdConfig {
}
