package com.renrilin.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.reflect.Field;

/**
 * Locking walks this component's public fields by reflection, so items and child components must
 * be reachable through public fields to be locked.
 */
public abstract class AConfigComponent implements IConfigComponent {
    private static final long serialVersionUID = 6625747094763560423L;
    private static final Logger log = LoggerFactory.getLogger(AConfigComponent.class.getName());

    private boolean locked;
    private boolean publish;

    public boolean isLocked() {
        return locked;
    }

    /**
     * See setLocked(boolean, boolean). Only recurses when locking; unlocking does NOT recurse.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        if (locked) {
            // Passes publish=false, so this overload never turns publishing on for children.
            lockConfigItem(this, locked, false);
        }
    }

    /**
     * Locks this component and recursivly iterates over all public fields searching for AConfigItem and lock's them.
     * The publish flag is passed on to child components. This function locks aggressively; it will lock
     * every single ConfigItem out there, regardless of if it has been locked before.
     */
    public void setLocked(boolean locked, boolean publish) {
        this.locked = locked;
        this.publish = publish;

        // When both flags are false, only this component changes and its children keep their
        // state.
        if (locked || publish) {
            lockConfigItem(this, locked, publish);
        }
    }

    /** Recursivly iterates over all public fields and lock's config items. */
    private static void lockConfigItem(IConfigComponent comp, boolean locked, boolean publish) {
        // getFields returns public fields only, inherited ones included; non-public children are
        // never visited.
        Field[] fields = comp.getClass().getFields();
        for (Field field : fields) {
            try {
                Class<?> cl = field.getType();
                if (AConfigItem.class.isAssignableFrom(cl)) {
                    AConfigItem child = (AConfigItem) field.get(comp);
                    child.setLocked(locked);

                } else if (AConfigComponent.class.isAssignableFrom(cl)) {
                    AConfigComponent child = (AConfigComponent) field.get(comp);
                    child.setLocked(locked, publish);

                } else if (IConfigComponent.class.isAssignableFrom(cl)) {
                    IConfigComponent child = (IConfigComponent) field.get(comp);
                    lockConfigItem(child, locked, publish);
                }

            } catch (Exception e) {
                // A null child or an access failure is only logged, and the remaining fields are
                // still processed.
                log.warn("Unable to lock field={}", field, e);
            }
        }
    }

    public boolean isPublish() {
        return publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("locked=").append(locked);
        if (publish) {
            buffer.append(", publish=").append(publish);
        }
        buffer.append(" ]");
        return buffer.toString();
    }
}
