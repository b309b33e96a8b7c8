/*
 * Stand-in for android.support.v7.media.MediaRouter (mediarouter-v7, not among the served support
 * libraries): one router per process that keeps its callbacks and routes. No route is discovered
 * until a test calls addRoute(), the one entry point through which it plays a cast device
 * appearing.
 */
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {

    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static MediaRouter instance;

    private final List<Callback> callbacks = new ArrayList<>();
    private final List<RouteInfo> routes = new ArrayList<>();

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

    /** The routes added so far. */
    public List<RouteInfo> getRoutes() {
        return routes;
    }

    /**
     * Test entry point acting as a device on the network: a route with this name is added, then
     * reported as changed once its details are known, to every callback.
     */
    public void addRoute(String name) {
        RouteInfo route = new RouteInfo(name);
        routes.add(route);
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onRouteAdded(this, route);
        }
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onRouteChanged(this, route);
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

    /** A media route, made only by addRoute(). */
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
