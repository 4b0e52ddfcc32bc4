/*
 * Callback that reports an action's result object under a tag string.
 */
package com.cyrerix.SugarDrone.Components;

public interface OnActionCallback {
    public void actionCallback(String callbackTag, Object ret);
}
