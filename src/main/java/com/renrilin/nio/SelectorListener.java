/*
 * Receives each nonempty selected-key set from the selector loop, which clears the set afterward.
 */
package com.renrilin.nio;

import java.nio.channels.SelectionKey;
import java.util.Set;

public interface SelectorListener {
	void processKeys(Set<SelectionKey> keys);
}
