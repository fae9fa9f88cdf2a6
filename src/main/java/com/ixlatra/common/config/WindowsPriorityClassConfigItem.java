/*
 * Stores a WindowsPriorityClass as its enum constant name in a String config item, converting
 * between the two on each get and set.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.process.WindowsPriorityClass;

public class WindowsPriorityClassConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 9046251290253718983L;
    private static final Logger log = LoggerFactory.getLogger( WindowsPriorityClassConfigItem.class.getName() );

    public WindowsPriorityClassConfigItem() {
        super();
    }

    public WindowsPriorityClassConfigItem( final WindowsPriorityClass tc ) {
        super( tc.name() );
    }

    /**
     * valueOf throws for a null or unrecognized name. Any Throwable is logged as a warning that
     * includes this item's text, and NORMAL is returned, so the result is never null.
     */
    public WindowsPriorityClass get() {
        try {
            return WindowsPriorityClass.valueOf( super.getValue() );
        } catch ( final Throwable t ) {
            final DebugException e = new DebugException( "Unable to read config item! " + this );
            log.warn( ""+e.getMessage(), e );
            return WindowsPriorityClass.NORMAL;
        }
    }

    public void set( final WindowsPriorityClass c ) {
        super.setValue( c.name() );
    }

}
