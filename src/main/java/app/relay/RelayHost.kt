/*
 * Declares a host that hands out a listener for a reply payload, a plain value or a code outcome.
 */
package app.relay

import app.outcome.CodeOutcome
import app.reply.ReplyPayload

public interface RelayHost {
    public fun listener(): Listener

    public interface Listener {
        public fun onResult(payload: ReplyPayload?)

        public fun deliver(value: Any?)

        public fun deliverCode(outcome: CodeOutcome?)
    }
}
