package com.renrilin.config;

/**
 * An entry of a ConfigMap, keyed by its id.
 */
public abstract class AConfigMapComponent<K> extends AConfigComponent {

	private static final long serialVersionUID = 1L;

	/** set when a published config marks the entry removed */
	private boolean removed;

	public abstract K getId();

	public abstract void setId(K id);

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}
}
