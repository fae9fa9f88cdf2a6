// Stands in for the BplusJ library's BplusTreeBadKeyValue: a key longer than the tree's key length.
package net.sourceforge.BplusJ.BplusJ;

public class BplusTreeBadKeyValue extends BplusTreeException {
	public BplusTreeBadKeyValue(String message) {
		super(message);
	}

	public BplusTreeBadKeyValue(String message, Throwable cause) {
		super(message, cause);
	}
}
