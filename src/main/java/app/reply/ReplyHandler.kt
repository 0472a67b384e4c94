/*
 * Declares a reply callback taking any value, and an empty payload type.
 */
package app.reply

public fun interface ReplyHandler {
    public fun reply(value: Any?)
}

public class ReplyPayload
