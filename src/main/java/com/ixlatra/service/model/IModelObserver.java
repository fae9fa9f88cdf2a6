package com.ixlatra.service.model;

/**
 * Told by a Model that it has changed.
 */
public interface IModelObserver {

    public void modelChanged(Model model);
}
