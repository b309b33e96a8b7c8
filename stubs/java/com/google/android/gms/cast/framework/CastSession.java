/*
 * Stand-in for com.google.android.gms.cast.framework.CastSession (Google Cast framework, not
 * served by any registry): a session made by SessionManager.startSession(), with its media client.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {

    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession() {
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
