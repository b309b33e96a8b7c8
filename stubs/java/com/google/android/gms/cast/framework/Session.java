/*
 * Stand-in for com.google.android.gms.cast.framework.Session (Google Cast framework, not served
 * by any registry): the base type of cast sessions.
 */
package com.google.android.gms.cast.framework;

public abstract class Session {
}
