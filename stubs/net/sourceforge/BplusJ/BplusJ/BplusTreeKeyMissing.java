// Stands in for the BplusJ library's BplusTreeKeyMissing: a key that is not in the tree.
package net.sourceforge.BplusJ.BplusJ;

public class BplusTreeKeyMissing extends BplusTreeException {
	public BplusTreeKeyMissing(String message) {
		super(message);
	}

	public BplusTreeKeyMissing(String message, Throwable cause) {
		super(message, cause);
	}
}
