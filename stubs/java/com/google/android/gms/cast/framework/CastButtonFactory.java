/*
 * Stand-in for com.google.android.gms.cast.framework.CastButtonFactory (Google Cast framework,
 * not served by any registry): there are no routes, so the button is left as it is.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
    }
}
