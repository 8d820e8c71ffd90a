package com.nordanix.plugins.gluanalytics.util;

/** A deferred call, queued until its receiver is ready. */
public interface IAction {
    void apply();
}
