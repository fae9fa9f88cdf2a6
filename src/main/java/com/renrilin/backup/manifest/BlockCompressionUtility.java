/*
 * Declares an empty class with no members.
 */
package com.renrilin.backup.manifest;

public class BlockCompressionUtility {
}
