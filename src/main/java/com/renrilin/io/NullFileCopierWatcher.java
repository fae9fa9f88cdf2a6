package com.renrilin.io;

/**
 * Ignores progress, saves nothing and never asks a copy to stop.
 */
public class NullFileCopierWatcher implements IFileCopierWatcher {
    @Override
    public void notify(CopyJob job) {
        // does nothing
    }

    @Override
    public void save() {
        // does nothing
    }

    @Override
    public boolean isInterrupted() {
        // never notified of an interuption
        return false;
    }
}
