/*
 * Holds one backup set's path selection and exclude lists as config items, plus a lastModified
 * stamp. Equality compares all six items, the stamp included.
 */
package com.renrilin.backup.config;

import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.io.path.PathSetXmlTransformer;
import com.renrilin.utils.PatternListXmlTransformer;
import com.renrilin.xml.annotation.XmlTransformer;

/**
 * What a backup set backs up: the selected paths and the exclude patterns. lastModified changes with
 * the selection, so a destination can tell it has to sync the paths again.
 */
public final class BackupPathsConfig implements IConfigComponent {

    private static final long serialVersionUID = -1559214338867018045L;

    @ConfigId("pathSet")
    @XmlTransformer(PathSetXmlTransformer.class)
    public PathSetConfigItem pathSet = new PathSetConfigItem();

    /**
     * Stamped with the clock at construction; nothing here updates it when pathSet or the excludes
     * change, so callers must call setLastModifiedToNow themselves.
     */
    @ConfigId("lastModified")
    public ConfigItem<Long> lastModified = new ConfigItem<Long>(System.currentTimeMillis());

    @ConfigId("userExcludes")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem userExcludes = new PatternListConfigItem();

    @ConfigId("systemExcludes")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem systemExcludes = new PatternListConfigItem();

    @ConfigId("visibleSystemExcludes")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem visibleSystemExcludes = new PatternListConfigItem();

    @ConfigId("manualFileWatchPatterns")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem manualFileWatchPatterns = new PatternListConfigItem();

    public interface Events {
        public static class PathSetModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class UserExcludesModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    public void setLastModifiedToNow() {
        lastModified.setValue(System.currentTimeMillis());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BackupPathsConfig) {
            BackupPathsConfig them = (BackupPathsConfig) obj;
            // Two configs with the same paths and excludes but different stamps are not equal.
            return lastModified.equals(them.lastModified) && pathSet.equals(them.pathSet) && userExcludes.equals(them.userExcludes)
                    && systemExcludes.equals(them.systemExcludes) && visibleSystemExcludes.equals(them.visibleSystemExcludes)
                    && manualFileWatchPatterns.equals(them.manualFileWatchPatterns);
        }
        // Reached only for objects that are not a BackupPathsConfig, null included; Object.equals
        // then returns false, since obj cannot be this.
        return super.equals(obj);
    }
}
