/*
 * Declares an empty marker type, which BlockManifestVersion1 implements alongside
 * IBackupBlockManifest.
 */
package com.renrilin.backup.manifest.version1;

public interface IBlockManifestVersion1 {
}
