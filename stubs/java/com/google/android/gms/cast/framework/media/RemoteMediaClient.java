/*
 * Stand-in for com.google.android.gms.cast.framework.media.RemoteMediaClient (Google Cast
 * framework, not served by any registry): keeps the last media loaded instead of sending it to
 * a device.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {

    private MediaInfo mediaInfo;

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
    }

    /** Returns the media loaded last, or null. */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }
}
