/*
 * Checks that Glide's manifest parser finds exactly one GlideModule in the manifest metadata and
 * that it is GlideConfiguration, so a missing or duplicate entry fails.
 */
package com.mivorio.dev693396.app725108;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifest() {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertEquals(GlideConfiguration.class, modules.get(0).getClass());
    }
}
