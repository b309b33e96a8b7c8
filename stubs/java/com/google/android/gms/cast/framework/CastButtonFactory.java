/*
 * Stand-in for com.google.android.gms.cast.framework.CastButtonFactory (Google Cast framework,
 * not served by any registry): a tap on the button, while the MediaRouter stand-in has a route,
 * starts a session through the shared CastContext, as choosing a device in the real chooser does.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.view.View;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(final Context context, MediaRouteButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MediaRouter.getInstance(context).getRoutes().isEmpty()) {
                    CastContext.getSharedInstance(context).getSessionManager().startSession();
                }
            }
        });
    }
}
