/*
 * Has no payload; only its remote id, the serialization id, distinguishes it.
 */
package com.renrilin.messaging.ui.message;

import com.renrilin.messaging.message.Message;

public class SetMessageTypeResultMessage extends Message {
    private static final long serialVersionUID = -2033287481464579427L;

    public long getRemoteId() {
        return SetMessageTypeResultMessage.serialVersionUID;
    }

}
