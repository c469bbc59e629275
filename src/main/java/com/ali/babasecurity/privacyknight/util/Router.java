/*
 * Maps URL-like path patterns to Activity classes and resolves a concrete path into the matched
 * route plus values captured from its ':name' segments. addRoute registers patterns. resolve
 * matches a path segment by segment against them and stores the result by path. buildIntent turns
 * a result into an Intent carrying the route's extras and the captured parameters as string
 * extras. One shared instance is reached through RouterHolder.
 */
package com.ali.babasecurity.privacyknight.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public final class Router {
    /**
     * Keyed by the pattern exactly as given to addRoute; a leading slash is ignored at match time.
     */
    private final Map<String, Route> routes = new HashMap<String, Route>();

    private String pendingPath = null;
    public Context context;
    /**
     * Results keyed by path with its leading slash removed.
     */
    private final Map<String, RouteResult> resolvedRoutes = new HashMap<String, RouteResult>();

    public static final class RouterHolder {
        private static final Router INSTANCE = new Router();

        public static Router getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Adding the same pattern again replaces the earlier route.
     */
    public final void addRoute(String patternUrl, Class<? extends Activity> target) {
        Route route = new Route();
        route.target = target;
        routes.put(patternUrl, route);
    }

    public static Intent buildIntent(RouteResult routeResult) {
        Route route = routeResult.route;
        Intent intent = new Intent();
        // Route extras are written first, so a captured parameter with the same key overrides
        // them.
        if (route.extras != null) {
            for (Map.Entry<String, String> entry : route.extras.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, String> entry : routeResult.params.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        return intent;
    }

    public final RouteResult resolve(String path) {
        String newPath = stripLeadingSlash(path);
        if (resolvedRoutes.get(path) != null) {
            return resolvedRoutes.get(newPath);
        }
        // Example: pattern 'user/:id' and path '/user/42' split to [user, :id] and [user, 42];
        // lengths match, 'user' matches literally and ':id' captures id=42.
        String[] pathParts = newPath.split("/");
        RouteResult routeResult = null;
        Route route = null;
        // HashMap order is unspecified, so if several patterns fit one path, which one is picked
        // is not fixed.
        for (Map.Entry<String, Route> mapEntry : routes.entrySet()) {
            String key = stripLeadingSlash(mapEntry.getKey());
            Route candidate = mapEntry.getValue();
            String[] patternParts = key.split("/");
            // Only patterns with the same number of segments can match.
            if (patternParts.length == pathParts.length) {
                Map<String, String> params = new HashMap<String, String>();
                for (int i = 0; i < patternParts.length; i++) {
                    String sourceNodePart = patternParts[i];
                    String targetNodePart = pathParts[i];
                    // a pattern part starting with ':' captures the path part as a parameter
                    if (sourceNodePart.startsWith(":")) {
                        String paramKey = sourceNodePart.substring(1, sourceNodePart.length());
                        params.put(paramKey, targetNodePart);
                    } else if (!sourceNodePart.equals(targetNodePart)) {
                        // A literal mismatch discards this candidate; null tells the check below
                        // that it failed.
                        params = null;
                        break;
                    }
                }
                if (params != null) {
                    routeResult = new RouteResult();
                    routeResult.params = params;
                    routeResult.route = candidate;
                    route = candidate;
                    break;
                }
            }
        }
        // An unmatched path throws NoRouteException instead of returning null and is not stored.
        if (route == null) {
            throw new NoRouteException("No route found for url " + path);
        }
        resolvedRoutes.put(newPath, routeResult);
        return routeResult;
    }

    /**
     * Removes only one leading slash, so '//a' becomes '/a'.
     */
    private static String stripLeadingSlash(String path) {
        if (path.startsWith("/")) {
            return path.substring(1, path.length());
        }
        return path;
    }

    @SuppressWarnings("WeakerAccess")
    public abstract static class RouteAction {
    }

    @SuppressWarnings("WeakerAccess")
    public final class RouteRequest {
        Bundle extras;
        Map<String, String> pathParams;
        Context context;

        public RouteRequest(Map<String, String> pathParams, Context context) {
            this.pathParams = pathParams;
            this.extras = null;
            this.context = context;
        }
    }

    public static final class Route {
        /**
         * addRoute leaves this null, in which case buildIntent adds only the captured parameters.
         */
        Map<String, String> extras;
        public RouteAction action;
        public Class<? extends Activity> target;
    }

    public static final class RouteResult {
        public Map<String, String> params;
        public Route route;

        /**
         * Results are created only by resolve.
         */
        private RouteResult() {
        }
    }

    public static final class RouteConfigException extends RuntimeException {
        public RouteConfigException(String message) {
            super(message);
        }

        private static final long serialVersionUID = -1381427067387547157L;
    }


    public static final class NoRouteException extends RuntimeException {
        public NoRouteException(String message) {
            super(message);
        }

        private static final long serialVersionUID = -2278644339983544651L;
    }
}
