/*
 * Wraps one object, read back as a list of target computer usages. The message also serves as an
 * event whose name is the simple class name and whose source is the message itself.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.TargetComputerUsage;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.ObjectMessage;

import java.util.List;

public class TargetComputerUsagesMessage extends ObjectMessage implements IServiceMessage, IEvent {
    private static final long serialVersionUID = -7690049687665697783L;

    public TargetComputerUsagesMessage() {
        super();
    }

    public TargetComputerUsagesMessage(Object object) {
        super(object);
    }
    
    @SuppressWarnings("unchecked")
    public List<TargetComputerUsage> getTargetComputerUsages() {
        // The cast checks only that the object is a List. Element types are not checked, so a
        // wrong element fails later, when it is used as a TargetComputerUsage.
        return (List<TargetComputerUsage>) super.getObject();
    }
    
    @Override
    public String getName() {
        return TargetComputerUsagesMessage.class.getSimpleName();
    }

    @Override
    public Object getSource() {
        return this;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
