/*
 * Holds UserConfig entries keyed by user id and creates an entry on first lookup, so get always
 * returns a UserConfig.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigMap;

public class UserConfigSet extends ConfigMap<Integer, UserConfig> {
    private static final long serialVersionUID = 1031895578966062446L;

    @Override
    public synchronized UserConfig get(Integer userId) {
        // On a miss a UserConfig for this id is built and stored, with the check and the add under
        // one lock.
        UserConfig uc = super.get(userId);
        if (uc == null) {
            uc = new UserConfig(userId);
            super.add(uc);
        }
        return uc;
    }

    public static class MyMap extends ConfigMap<Integer, UserConfig> {
        private static final long serialVersionUID = 1388435574063903438L;
    }

    public static void main(String[] args) {
        MyMap map = new MyMap();
        System.out.println(map.getKeyType());
    }
}
