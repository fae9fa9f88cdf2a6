/*
 * Checks that toArray on a PropertyChangeSupportList wrapping a two-element list returns those
 * elements in their order.
 */
package com.renrilin.utils;

import static org.junit.Assert.assertArrayEquals;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PropertyChangeSupportListTest {

	@Test
	public void toArrayGivesTheElements() {
		PropertyChangeSupportList<String> list = new PropertyChangeSupportList<String>("names",
				new PropertyChangeSupport(this), new ArrayList<String>(List.of("a", "b")));
		var array = list.toArray();
		// assertArrayEquals compares element by element, so an array holding "a" then "b" passes.
		assertArrayEquals(new Object[] { "a", "b" }, array);
	}
}
