/*
 * Declares a byte transport that sends on named channels with an optional reply callback and takes
 * a handler per channel.
 */
package app.engine

import app.channel.BinaryHandler

import java.nio.ByteBuffer

// The host engine's messenger.
public interface EngineMessenger {
    public fun send(channel: String, message: ByteBuffer?, reply: BinaryReply?)

    public fun setMessageHandler(channel: String, handler: BinaryHandler?)
}

public interface BinaryReply {
    public fun reply(answer: ByteBuffer?)
}
