package com.ixlatra.desktop;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;

import org.eclipse.swt.widgets.Display;

/**
 * Hands messages to the target on the display's UI thread.
 */
public class UIMessageReceiverProxy extends MessageReceiverProxy {

    final private Display display;

    public UIMessageReceiverProxy(Object target, Display lDisplay) {
        super(target);
        display = lDisplay;
    }

    @Override
    public void receiveMessage(final IMessage message) {
        // Messages that arrive once the display is gone are dropped without notice.
        if (display != null && !display.isDisposed()) {
            // Check to see if we are in the right thread to work with this message
            if (display.getThread() == Thread.currentThread()) {
                // Already on the UI thread, so delivery is synchronous and keeps the caller's
                // order.
                super.receiveMessage(message);
            } else {
                display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // The display may be disposed between posting and running.
                        if (display.isDisposed()) {
                            return;
                        }
                        // We are now in the correct thread execute the receive
                        UIMessageReceiverProxy.super.receiveMessage(message);
                    }
                });
            }
        }
    }

}
