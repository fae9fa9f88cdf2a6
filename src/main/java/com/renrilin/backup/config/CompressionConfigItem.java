package com.renrilin.backup.config;

import com.renrilin.backup.Compression;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * This config item wraps the Compression enum. It carries around a string value that is
 * transformed to and from the enum.
 */
public class CompressionConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = -9062968789779016172L;
    private static final Logger log = LoggerFactory.getLogger(CompressionConfigItem.class
            .getName());

    public CompressionConfigItem() {
        super();
    }

    public CompressionConfigItem(Compression compression) {
        super(compression.name());
    }

    /**
     * A missing or unknown stored name falls back to Compression.ON with a logged warning instead
     * of throwing.
     */
    public Compression get() {
        try {
            return Compression.valueOf(super.getValue());
        } catch (Throwable t) {
            // default case
            DebugException e = new DebugException("Unable to read CompressionConfigItem! " + this);
            log.warn("" + e.getMessage(), e);
            return Compression.ON;
        }
    }

    public void set(Compression compression) {
        // Stores the enum name, the same form get() parses back with valueOf.
        super.setValue(compression.name());
    }
}
