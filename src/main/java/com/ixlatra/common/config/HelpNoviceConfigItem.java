/*
 * A string config item that keeps a parsed set of HelpNovice flags in step with its text. Every
 * setValue re-parses the text, is() queries the set, and add() appends a flag name and stores it
 * back through setValue so the set stays current.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.util.EnumSet;

public class HelpNoviceConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 5966609120803871026L;

    private static final Logger log = LoggerFactory.getLogger(HelpNoviceConfigItem.class.getName());
    /**
     * Any of |, comma, ; or : separates names, so "a|b" and "a, b" split into the same tokens.
     */
    private static final String DELIMS = "[|,;:]";

    private EnumSet<HelpNovice> helpNovice = EnumSet.noneOf(HelpNovice.class);

    @Override
    public ConfigItem<String> setValue(String value) {
        super.setValue(value);
        readValue();
        return this;
    }

    public boolean is(HelpNovice help) {
        return helpNovice.contains(help);
    }

    public void add(HelpNovice help) {
        // An existing value gets a comma before the new name, e.g. stored X plus add(Y) stores
        // "X,Y"; adding a flag already present repeats it in the text, but the set holds it once.
        String value = getValue();
        if (LangUtils.hasValue(value)) {
            value += ",";
        } else {
            value = "";
        }
        value += help.name();
        setValue(value);
    }

    private void readValue() {
        // The set is rebuilt from scratch, so names removed from the text are dropped.
        helpNovice = EnumSet.noneOf(HelpNovice.class);
        if (LangUtils.hasValue(getValue())) {
            final String[] values = getValue().split(DELIMS);
            for (final String value : values) {
                try {
                    // Tokens are trimmed and upper-cased before lookup; an empty token from "A,,B"
                    // or an unknown name throws IllegalArgumentException, which is logged and
                    // skipped while the other tokens still count.
                    final HelpNovice help = HelpNovice.valueOf(value.trim().toUpperCase());
                    if (help != null) {
                        helpNovice.add(help);
                    }
                } catch (final IllegalArgumentException e) {
                    log.warn("Unable to read HelpNovice config. value=" + value);
                }
            }
        }
    }
}
