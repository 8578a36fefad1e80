package com.quick.qt.analytics.pro;

/**
 * The type that lifecycle tasks implement; no caller needs a member of it.
 */
public interface LifecycleHandler {
}
