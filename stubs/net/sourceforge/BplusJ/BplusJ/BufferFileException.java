// Stands in for the BplusJ library's BufferFileException: a fault in the file under the tree.
package net.sourceforge.BplusJ.BplusJ;

public class BufferFileException extends Exception {
	public BufferFileException(String message) {
		super(message);
	}

	public BufferFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
