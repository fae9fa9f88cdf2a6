package com.renrilin.backup.handler;

import com.renrilin.os.metadata.MetadataItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Metadata whose applying waits (a directory's, until its contents are restored, since writing
 * them changes it). Files arrive in tree order, so the deferred items form a stack of nested
 * directories: once a file outside the top directory arrives, that directory is complete.
 */
public class DeferredRestoreMetadataStack {

	private final LinkedList<MetadataItem> stack = new LinkedList<MetadataItem>();

	/**
	 * @return the earlier deferred items that are complete now (the new item is not inside them),
	 *         innermost first; they are taken off the stack
	 */
	public synchronized List<MetadataItem> add(MetadataItem item) {
		List<MetadataItem> toApply = new ArrayList<MetadataItem>();
		while (!stack.isEmpty() && !isInside(item.getOutputFile(), stack.getLast().getOutputFile())) {
			toApply.add(stack.removeLast());
		}
		stack.addLast(item);
		return toApply;
	}

	/**
	 * @return the last deferred item when it is the one for the given output file, else null
	 */
	public synchronized MetadataItem getLast(File lastOutputFile) {
		if (!stack.isEmpty() && stack.getLast().getOutputFile().equals(lastOutputFile)) {
			return stack.getLast();
		}
		return null;
	}

	/**
	 * @return all deferred items, innermost first, and empties the stack
	 */
	public synchronized List<MetadataItem> getAllAndClear() {
		List<MetadataItem> all = new ArrayList<MetadataItem>(stack);
		Collections.reverse(all);
		stack.clear();
		return all;
	}

	public synchronized void clear() {
		stack.clear();
	}

	public synchronized int size() {
		return stack.size();
	}

	private static boolean isInside(File file, File dir) {
		for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile()) {
			if (parent.equals(dir)) {
				return true;
			}
		}
		return false;
	}
}
