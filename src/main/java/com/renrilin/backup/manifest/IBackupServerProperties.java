package com.renrilin.backup.manifest;

import java.util.Set;

/**
 * The properties of an archive on its destination, as a copy job reads them.
 */
public interface IBackupServerProperties {

    public Set<Object> keySet();

    public String getProperty(String key);
}
