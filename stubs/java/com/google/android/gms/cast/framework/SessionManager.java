/*
 * Stand-in for com.google.android.gms.cast.framework.SessionManager (Google Cast framework, not
 * served by any registry): keeps the session listeners. No session exists until startSession()
 * is called, the one entry point through which a test plays the cast device.
 */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    private final List<SessionManagerListener> listeners = new ArrayList<>();
    private CastSession currentCastSession;

    SessionManager() {
    }

    /** Returns the session started last, or null when none was started. */
    public CastSession getCurrentCastSession() {
        return currentCastSession;
    }

    public void addSessionManagerListener(SessionManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSessionManagerListener(SessionManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Test entry point acting as the device: makes a new current CastSession and calls
     * onSessionStarting, then onSessionStarted(session, "stand-in"), on every listener.
     */
    @SuppressWarnings("unchecked")
    public void startSession() {
        CastSession session = new CastSession();
        currentCastSession = session;
        for (SessionManagerListener listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
        }
        for (SessionManagerListener listener : new ArrayList<>(listeners)) {
            listener.onSessionStarted(session, "stand-in");
        }
    }
}
