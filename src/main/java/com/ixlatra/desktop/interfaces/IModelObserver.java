package com.ixlatra.desktop.interfaces;

/**
 * Observes desktop models. A changed model calls the observer's public
 * handleModelUpdate(<model class>) method, or modelUpdate(Model) when there is none.
 */
public interface IModelObserver {
}
