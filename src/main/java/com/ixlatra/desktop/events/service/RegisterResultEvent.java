/*
 * Immutable event holding a source and an int result code. The meaning of each code is not defined
 * here, so receivers must agree on it separately; the name comes from the short class name.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class RegisterResultEvent implements IEvent {

    private final Object source;
    private final int resultCode;

    public RegisterResultEvent(Object source, int resultCode) {
        this.source = source;
        this.resultCode = resultCode;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }

    public int getResultCode() {
        return resultCode;
    }

}
