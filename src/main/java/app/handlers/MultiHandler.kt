/*
 * A channel handler that also builds ciphers from a chosen security provider.
 */
package app.handlers

import app.channel.CallHandler
import app.channel.ChannelCall
import app.channel.ChannelResult

import java.security.Provider

import javax.crypto.Cipher

public class MultiHandler(public val kind: Int) : CallHandler {
    // Every call on the channel is answered with success(null).
    override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
        result.success(null)
    }

    /**
     * Cipher.getInstance throws if the provider lacks the transformation or its padding.
     */
    public fun createFor(algorithm: String?, provider: Provider): Any = Cipher.getInstance(algorithm, provider)
}
