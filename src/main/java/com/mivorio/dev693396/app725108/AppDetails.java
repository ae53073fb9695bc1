package com.mivorio.dev693396.app725108;

import android.content.Context;

/**
 * The app's name, for texts that mention it.
 */
final class AppDetails {
    /** The string id of the app's name. */
    static int getAppNameId(Context context) {
        // labelRes is 0 when the label is a literal and not a string resource.
        return context.getApplicationInfo().labelRes;
    }

    static String getDisplayName(Context context, int nameId) {
        // A name id of 0 throws Resources.NotFoundException here.
        return context.getString(nameId);
    }

    private AppDetails() {
    }
}
