package com.renrilin.config;

import java.io.Serializable;

/**
 * A config node whose public fields are config items, maps and child components.
 */
public interface IConfigComponent extends Serializable {
}
