/*
 * Registers the app's Glide module, which generates the GlideApp API, with manifest module
 * scanning turned off.
 */
package com.zalmelix.hitec_for_parents;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
