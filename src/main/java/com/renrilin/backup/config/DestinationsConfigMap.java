package com.renrilin.backup.config;

import com.renrilin.config.ConfigMap;

/**
 * The destinations (by guid) a backup set backs up to.
 */
public class DestinationsConfigMap extends ConfigMap<Long, DestinationConfig> {

	private static final long serialVersionUID = -3514802577716437046L;

	public DestinationsConfigMap() {
		super();
	}
}
