/*
 * Empty final class with no fields, constructors or methods.
 */
package com.mivorio.dev693396.app725108;

@SuppressWarnings({"SpellCheckingInspection", "unused"})
public final class AdConfig {
}
