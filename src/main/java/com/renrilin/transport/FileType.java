package com.renrilin.transport;

/**
 * The kind of entry an external payload stands for.
 */
public enum FileType {
	FILE, DIRECTORY
}
