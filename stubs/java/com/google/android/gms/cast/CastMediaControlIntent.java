/*
 * Stand-in for com.google.android.gms.cast.CastMediaControlIntent (Google Cast framework, not
 * served by any registry): builds the media route control category of a receiver app.
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
