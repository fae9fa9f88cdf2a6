/*
 * Checks that a depth-first visit of a tree built with no nodes calls the visitor for no id.
 */
package com.renrilin.tree;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SimpleTreeTest {

	@Test
	public void aDepthFirstVisitOfAnEmptyTreeVisitsNothing() throws Exception {
		SimpleTree<String> tree = new SimpleTree.Builder<String>().build();
		final List<Integer> visited = new ArrayList<Integer>();
		tree.visitDepthFirst(new BaseTreeVisitor<String>() {
			// Only preChildVisit is overridden, and it records every id it gets, so any call would
			// leave the list non-empty.
			@Override public void preChildVisit(int id, String data) { visited.add(id); }
		});
		assertEquals(Collections.<Integer>emptyList(), visited);
	}
}
