/*
 * Message backed by a shared memory buffer that can be filled from a ByteBuffer and prepared.
 */
package com.renrilin.messaging;

import com.renrilin.nio.shared.SharedMemoryBuffer;

import java.nio.ByteBuffer;

public interface ISharedMemoryMessage {
    public long serialVersionUID = 6088561577153208255L;

    public void fromBytes(ByteBuffer bits);

    public void prepare();

    public SharedMemoryBuffer getSharedMemoryBuffer();
}
