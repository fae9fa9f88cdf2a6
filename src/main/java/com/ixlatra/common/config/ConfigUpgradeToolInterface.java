package com.ixlatra.common.config;

import java.util.List;

/**
 * What the config upgrades need from the running app.
 */
public interface ConfigUpgradeToolInterface {

    public boolean isDeferred();

    public void setDeferred(boolean deferred);

    public List<Long> getDestinations(Long configId);

    public List<String> getNoCompressionPatterns(ServiceConfig sc);
}
