/*
 * Holds a set of models and, once a minute, tells each of them to notify an update; models can be
 * added and removed from any thread.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.model.Model;
import com.renrilin.watcher.ISystemCheck;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ModelNotifyPoller implements ISystemCheck {
    private final Set<Model> models = Collections.synchronizedSet(new HashSet<Model>());

    public void add(final Model model) {
        models.add(model);
    }

    public void remove(final Model model) {
        models.remove(model);
    }

    public long getDelay() {
        return 60000;
    }

    public boolean performCheck() {
        // Iterating over an array copy lets add or remove run during notification without
        // disturbing the loop.
        for (final Model m : models.toArray(new Model[0])) {
            m.notifyUpdate();
        }
        return true;
    }
}
