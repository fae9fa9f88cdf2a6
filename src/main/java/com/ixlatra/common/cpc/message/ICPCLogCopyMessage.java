/*
 * Message interface exposing a log timestamp and remote id, plus a shared serialVersionUID
 * constant.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

public interface ICPCLogCopyMessage extends IMessage {

    public static final long serialVersionUID = 6088571577153208246L;

    public long getLogTimestamp();

    public long getRemoteId();
}
