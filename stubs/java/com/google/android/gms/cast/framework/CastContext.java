/*
 * Stand-in for com.google.android.gms.cast.framework.CastContext (Google Cast framework, not
 * served by any registry): one shared context per process holding a SessionManager. No cast
 * device is reached.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {

    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    /** Returns the shared instance, created on the first call. */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
