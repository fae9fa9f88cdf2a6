// Stands in for the BplusJ library's BplusTreeException: a fault in the tree, read as corruption by the caller.
package net.sourceforge.BplusJ.BplusJ;

public class BplusTreeException extends Exception {
	public BplusTreeException(String message) {
		super(message);
	}

	public BplusTreeException(String message, Throwable cause) {
		super(message, cause);
	}
}
