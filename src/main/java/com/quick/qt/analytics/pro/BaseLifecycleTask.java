/*
 * Abstract base for lifecycle tasks that adds nothing to LifecycleHandler.
 */
package com.quick.qt.analytics.pro;

public abstract class BaseLifecycleTask implements LifecycleHandler {



}
