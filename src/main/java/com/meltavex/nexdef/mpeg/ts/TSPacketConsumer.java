/*
 * Declares a single callback through which a TSPacket is handed to a consumer.
 */
package com.meltavex.nexdef.mpeg.ts;

public interface TSPacketConsumer {

    public void consume(TSPacket packet);
}
