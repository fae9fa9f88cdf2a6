/*
 * Response that packs a Path and its free byte count into a two-element object array and reads
 * them back by index. It also serves as an event named after the class.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.event.IEvent;
import com.renrilin.io.path.Path;
import com.renrilin.messaging.message.ObjectArrayMessage;
import com.renrilin.utils.LangUtils;

public class GetFreeSpaceResponseMessage extends ObjectArrayMessage implements IServiceMessage, IEvent {
    private static final long serialVersionUID = 1757052535002790674L;

    private static final int PATH_INDEX = 0;

    private static final int FREE_SPACE_INDEX = 1;

    public GetFreeSpaceResponseMessage() {
    }

    public GetFreeSpaceResponseMessage(Path path, Long freeSpaceInBytes) {
        // Order matters: PATH_INDEX 0 and FREE_SPACE_INDEX 1 must match this array, e.g. {path,
        // 1024L} gives getFreeSpaceInBytes 1024.
        super(new Object[] { path, freeSpaceInBytes });
    }

    public Path getPath() {
        return (Path) super.get(PATH_INDEX);
    }

    public Long getFreeSpaceInBytes() {
        return (Long) super.get(FREE_SPACE_INDEX);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public String getName() {
        return LangUtils.getClassShortName(getClass());
    }

    public Object getSource() {
        return super.getObject();
    }
}
