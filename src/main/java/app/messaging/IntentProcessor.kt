/*
 * Declares an intent callback and a blocking call that returns an untyped result.
 */
package app.messaging

import android.content.Intent

public fun interface IntentProcessor {
    public fun process(intent: Intent?)
}

public fun interface BlockingCall {
    public fun execute(): Any?
}
