/*
 * Stand-in for android.support.v7.media.MediaRouter (mediarouter-v7, not among the served support
 * libraries): one router per process that keeps its callbacks. No route is ever discovered, so
 * no callback is called.
 */
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {

    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static MediaRouter instance;

    private final List<Callback> callbacks = new ArrayList<>();

    private MediaRouter() {
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /** Route events; every method does nothing unless overridden. */
    public abstract static class Callback {

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRoutePresentationDisplayChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {
        }
    }

    /** A media route; none exists in this stand-in. */
    public static class RouteInfo {

        private final String name;

        RouteInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
