/*
 * Settles a transaction context's answer task from a channel result: success sets the value, while
 * error and notImplemented set an exception.
 */
package app.database

import app.channel.ChannelResult
import app.transaction.TransactionContext

public fun interface CacheRegistry {
    public fun tearDown()
}

// Gives the transaction handler's answer to its context.
public class TransactionReply(
    public val context: TransactionContext,
    public val kind: Int,
) : ChannelResult {
    override fun success(result: Any?) {
        context.answer.trySetResult(result)
    }

    override fun error(details: Any?, code: String?, message: String?) {
        // Example: code "E1" and message "bad" give "E1: bad"; details are not kept.
        context.answer.trySetException(Exception("$code: $message"))
    }

    override fun notImplemented() {
        context.answer.trySetException(Exception("notImplemented"))
    }
}
